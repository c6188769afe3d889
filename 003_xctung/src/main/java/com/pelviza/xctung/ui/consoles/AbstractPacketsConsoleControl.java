/*
 * Builds a console with two panes split by a sash: a received-frames viewer on top and an
 * editable, ordered list of packets below, which can be loaded from and saved to XML, sent one at
 * a time, or sent as a timed sequence. Connecting starts a polling thread that calls
 * frameViewer.processPackets every 50 ms until the link drops. Single sends go through sendPacket,
 * which runs the subclass's sendData on a new thread. A sequence copies the list into dataList as
 * hex strings and starts the writer from createPeriodicDataWriter; finishedPeriodicDataWrite
 * restores the controls afterwards. The inherited sendingData flag marks a running sequence, and
 * while it is set updateButtonStates leaves every control unchanged.
 */
package com.pelviza.xctung.ui.consoles;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeInterface;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.providers.ATPacketLabelProvider;
import com.pelviza.xctung.ui.consoles.dialogs.AddPacketDialog;
import com.pelviza.xctung.ui.consoles.models.ATPacket;
import com.pelviza.xctung.ui.consoles.tools.XMLFramesPacketsParser;
import com.pelviza.xctung.ui.consoles.tools.XMLFramesPacketsWriter;
import com.pelviza.xctung.ui.util.AutoResizeTableLayout;
import com.pelviza.xctung.ui.views.XBeeConsoleView;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Abstract component which represents the console used to receive and send radio frames.
 */
public abstract class AbstractPacketsConsoleControl extends AbstractXBeeConsoleControl{
	
	/* Constants */
	protected static final String ERROR_TITLE_SENDING = "Error sending packet";
	protected static final String ERROR_CONNECTION_CLOSED = "Connection with the device is closed.";
	protected static final String ERROR_INVALID_PACKET = "Invalid packet.";
	protected static final String ERROR_DEVICE_DISPOSED = "There is not any radio module selected or it has been disposed.";
	
	/* Variables */
	// No initializer: drawControl runs from the super constructor and sets it first.
	private Timer timer;
	/**
	 * One-shot task on timer that re-runs updateSashes on the UI thread 500 ms after drawControl
	 * finishes.
	 */
	private TimerTask sashUpdateTask;
	
	// Widgets.
	private Composite bottomComposite;
	private Composite topComposite;
	
	ToolItem addToolItem;
	ToolItem removeToolItem;
	ToolItem removeAllToolItem;
	
	ToolItem moveUpToolItem;
	ToolItem moveDownToolItem;
	ToolItem editToolItem;

	ToolItem loadToolItem;
	ToolItem saveToolItem;

	Button sendSelectedButton;
	Button startSequenceButton;
	Button repeatTimesButton;
	Button loopButton;
	
	SashForm sashForm;
	TableViewer packetsTableViewer;
	private Sash sash;
	
	Spinner periodSpinner;
	Text repeatTimesText;
	
	protected ATPacketsViewerControl frameViewer;
	
	/**
	 * Raw list of ATPacket objects and the table's input; row order is send order. Loading
	 * replaces the whole list, so every replacement must be followed by setInput, or the viewer
	 * keeps showing the old list.
	 */
	ArrayList packets = new ArrayList();
	
	/**
	 * Milliseconds between packets in a sequence. The spinner check and the load path both keep it
	 * within 0 to 60000.
	 */
	protected int sendPeriod = 500;
	/**
	 * Sequence repeat count. Edits to repeatTimesText can only store a value of 1 or more, because
	 * the text filter turns empty input into "1".
	 */
	protected int repeatTimes = 1;
	/**
	 * Counter handed to AddPacketDialog. It grows only when the add dialog asks for it and drops
	 * back to 0 when the list becomes empty.
	 */
	protected int sendPacketsIndex = 0;
	/**
	 * True while the "Loop infinitely" radio is selected; it is also saved to and loaded from the
	 * XML options.
	 */
	protected boolean sendLoop = false;

	/**
	 * Re-entry guard for the repeat-count filter: its own setText fires the modify listener again,
	 * and this flag makes that nested call return at once.
	 */
	boolean updatingRepeatText = false;
	
	/**
	 * Created on the first change to the period spinner and used only to delay the check of that
	 * spinner. It is a daemon timer, and the dispose listener cancels it.
	 */
	Timer repeatTimesTimer = null;
	/**
	 * The pending spinner check; it is replaced on every keystroke.
	 */
	TimerTask repeatTimesTask;
	
	/**
	 * Thread started by connect that feeds the frame viewer; disconnect interrupts it.
	 */
	private Thread pollingThread;
	
	/**
	 * Hex strings of the packets, rebuilt by startSequence just before createPeriodicDataWriter is
	 * called.
	 */
	protected ArrayList dataList;
	
	/**
	 * Constructor which creates a new <code>AbstractPacketsConsoleControl</code> with the given 
	 * composite as parent.
	 * 
	 * @param parent The parent composite.
	 */
	public AbstractPacketsConsoleControl(Composite parent, XBeeConsoleView view, XBeeDevice xbeeDevice){
		super(parent, view, xbeeDevice);
		// These labels replace the inherited traffic counter captions.
		setTxLabel("Tx Bytes:");
		setRxLabel("Rx Bytes:");
		// A null view is allowed; in that case the console is simply never registered for attach
		// events.
		if (view != null)
			view.addConsoleAttachedListener(this);
		// The timers' threads end with the console.
		addDisposeListener(new DisposeListener() {
			// Both timers run daemon threads that would otherwise keep their queues after the
			// widget is gone. Cancelling them here stops any pending sash or spinner task from
			// touching disposed widgets.
			public void widgetDisposed(DisposeEvent e) {
				if (timer != null)
					timer.cancel();
				if (repeatTimesTimer != null)
					repeatTimesTimer.cancel();
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.ui.consoles.AbstractXBeeConsoleControl#drawControl()
	 */
	@Override
	protected void drawControl() {
		// The base layout is built first, and this console then puts its own sash form into
		// consoleHolder.
		super.drawControl();
		
		// The vertical SashForm holds exactly two children, topComposite and bottomComposite.
		// Later code assumes this: the weights array has two entries and getSash looks up a single
		// sash.
		sashForm = new SashForm(consoleHolder, SWT.VERTICAL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		sashForm.setLayoutData(data);
		sashForm.setSashWidth(5);
		
		// Top frames viewer section.
		topComposite = new Composite(sashForm, SWT.NONE);
		GridLayout topLayout = new GridLayout(2, false);
		topLayout.verticalSpacing = 0;
		topComposite.setLayout(topLayout);
		GridData topData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// 120 px is the top pane's floor, and configureSashes and updateSashes enforce the same
		// 120.
		topData.minimumHeight = 120;
		topData.heightHint = 120;
		topComposite.setLayoutData(topData);
		topComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		topComposite.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		
		frameViewer = new ATPacketsViewerControl(topComposite, this);

		// Bottom frames creator/injector section.
		bottomComposite = new Composite(sashForm, SWT.NONE);
		GridLayout bottomLayout = new GridLayout(2, false);
		bottomLayout.verticalSpacing = 0;
		bottomComposite.setLayout(bottomLayout);
		GridData bottomData = new GridData(SWT.FILL, SWT.FILL, true, true);
		bottomData.minimumHeight = 270;
		// The bottom pane's floor is minHeightFramesInjector, which can be raised further down
		// once its natural size is known.
		bottomData.heightHint = minHeightFramesInjector;
		bottomComposite.setLayoutData(bottomData);
		bottomComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		bottomComposite.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		
		// Each resize of the bottom pane re-checks both minimum heights.
		bottomComposite.addControlListener(new ControlListener() {
			@Override
			public void controlResized(ControlEvent e) {
				updateSashes();
			}
			
			@Override
			public void controlMoved(ControlEvent e) {}
		});
		
		// 'Send packets' section, where the packets are created and managed.
		Composite sendPacketsSection = new Composite(bottomComposite, SWT.NONE);
		GridLayout sendPacketsLayout = new GridLayout(1, false);
		sendPacketsLayout.marginHeight = 0;
		sendPacketsLayout.marginWidth = 0;
		sendPacketsLayout.verticalSpacing = 0;
		sendPacketsSection.setLayout(sendPacketsLayout);
		GridData sendPacketsData = new GridData(SWT.FILL, SWT.FILL, true, true);
		sendPacketsSection.setLayoutData(sendPacketsData);
		sendPacketsSection.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		sendPacketsSection.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// Head of 'Send packets' section (where the title and the tool bar are located).
		Composite sendPacketsHeaderSection = new Composite(sendPacketsSection, SWT.NONE);
		GridLayout sendPacketsHeaderLayout = new GridLayout(2, false);
		sendPacketsHeaderLayout.marginHeight = 0;
		sendPacketsHeaderLayout.marginWidth = 0;
		sendPacketsHeaderLayout.marginRight = 32;
		sendPacketsHeaderSection.setLayout(sendPacketsHeaderLayout);
		sendPacketsHeaderSection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		sendPacketsHeaderSection.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		sendPacketsHeaderSection.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// 'Send packets' title.
		Label sendLabel = new Label(sendPacketsHeaderSection, SWT.NONE);
		sendLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		sendLabel.setText("Send packets");
		sendLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		sendLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		
		// Tool bar.
		ToolBar sendPacketsToolBar = new ToolBar(sendPacketsHeaderSection, SWT.FLAT);
		sendPacketsToolBar.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
		
		// Load packets tool item.
		loadToolItem = new ToolItem(sendPacketsToolBar, SWT.FLAT);
		loadToolItem.setToolTipText("Load packets list");
		loadToolItem.setImage(ImagesPalette.OBJ_24_LOAD.getImage());
		loadToolItem.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				ArrayList selectedPackets = null;
				// The empty map is only the starting value. On success it is replaced by the
				// parsed options, and on failure the method returns before reading it.
				HashMap<String, String> sendOptions = new HashMap<String, String>();
				
				FileDialog fileDialog = new FileDialog(XctungPlugin.getStandardDisplay().getActiveShell());
				fileDialog.setText("Select the packets list file to load.");
				String[] filterExt = { "*.xml" };
				fileDialog.setFilterExtensions(filterExt);
				
				String selectedPacketsFile = fileDialog.open();
				
				if(selectedPacketsFile != null) {
					
					String errorMessage = null;
					
					try {
						// The dialog's filter does not stop a typed name, so the ".xml" suffix is
						// checked again here, ignoring case.
						if(selectedPacketsFile.toLowerCase().endsWith(".xml")) {
							selectedPackets = XMLFramesPacketsParser.parsePacketsList(selectedPacketsFile);
							sendOptions = XMLFramesPacketsParser.parseSendOptions(selectedPacketsFile);
						} else {
							errorMessage = "The specified file is not a packets list file.";
						}
					} catch (ParsingException e) {
						errorMessage = "Could not load the specified packets list file > " + e.getMessage();
					}
					
					// A parser that returns null without throwing is treated as a failure too, so
					// packets is never set to null.
					if (selectedPackets == null && errorMessage == null)
						errorMessage = "Could not load the specified packets list file > " + "Error parsing the file.";
					
					if(errorMessage != null) {
						XctungPlugin.openError("Error loading packets list",errorMessage);
						return;
					}
					
					// The loaded list replaces the old one, which is why setInput is needed before
					// refresh.
					packets = selectedPackets;
					packetsTableViewer.setInput(packets);
					packetsTableViewer.refresh();
					// Selects the last row, the same way add and duplicate do.
					packetsTableViewer.getTable().setSelection(packetsTableViewer.getTable().getItemCount()-1);
					
					// setSelection on the radios does not fire their listeners, so sendLoop, both
					// radios and the enabled state of the text are set here by hand.
					if(sendOptions.get("loop")!= null) {
						sendLoop = Boolean.parseBoolean(sendOptions.get("loop"));
						loopButton.setSelection(sendLoop);
						repeatTimesButton.setSelection(!sendLoop);
						repeatTimesText.setEnabled(!sendLoop);
						
					}
					if(sendOptions.get("repeat_times") != null) {
						try {
							// setText runs the repeat-text modify listener, which filters the
							// value again and overwrites repeatTimes. For example, a stored "0"
							// ends up as 1. An unparseable option is ignored and the current count
							// is kept.
							repeatTimes = Integer.parseInt(sendOptions.get("repeat_times"));
							repeatTimesText.setText(repeatTimes + "");
						} catch (NumberFormatException e) {
						}
					}
					if(sendOptions.get("repeat_period") != null) {
						try {
							sendPeriod = Integer.parseInt(sendOptions.get("repeat_period"));
							// Clamped to the spinner's 0 to 60000 range. For example, 90000
							// becomes 60000 and -20 becomes 0.
							if(sendPeriod > 60000) {
								sendPeriod = 60000;
							} else if(sendPeriod < 0) {
								sendPeriod = 0;
							}
							periodSpinner.setSelection(sendPeriod);
						} catch (NumberFormatException e) {
						}
					}
					
					updateButtonStates();
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});
		
		// Save packets tool item.
		saveToolItem = new ToolItem(sendPacketsToolBar, SWT.FLAT);
		saveToolItem.setToolTipText("Save packets list");
		saveToolItem.setImage(ImagesPalette.OBJ_24_SAVE.getImage());
		saveToolItem.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				FileDialog fileDialog = new FileDialog(XctungPlugin.getStandardDisplay().getActiveShell(), SWT.SAVE);
				// Asks before replacing an existing file.
				fileDialog.setOverwrite(true);
				fileDialog.setText("Select the destination packets list file.");
				String[] filterExt = { "*.xml" };
				fileDialog.setFilterExtensions(filterExt);
				fileDialog.setFileName("packets_list.xml");
				
				String selectedPackets = fileDialog.open();
				
				if(selectedPackets != null) {
					
					// The empty-list check comes after the dialog, so the user picks a file before
					// being told there is nothing to save.
					if(packets.size() == 0) {
						XctungPlugin.openError("Error saving packets list", "The list of packets is empty.");
						return;
					}
					
					try {
						// The file holds the packets plus the loop flag, the repeat count and the
						// period, which are the same options the load path reads back.
						XMLFramesPacketsWriter.writeXMLPacketsList(packets, sendLoop, repeatTimes, sendPeriod, new File(selectedPackets));
					} catch (IOException e) {
						XctungPlugin.openError("Error saving packets list", "Could not save the list of packets > " + e.getMessage());
					}
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});
		
		// Remove all packets tool item.
		removeAllToolItem = new ToolItem(sendPacketsToolBar, SWT.NONE);
		removeAllToolItem.setToolTipText("Remove all packets from the list");
		removeAllToolItem.setImage(ImagesPalette.OBJ_24_DELETE_INVERTED.getImage());
		removeAllToolItem.setEnabled(false);
		removeAllToolItem.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				if(XctungPlugin.openQuestion("Remove packets?", "Are you sure you want to remove all of the packets from the list?")) {
					// The list is cleared in place, so the viewer stays bound to it and only needs
					// a refresh.
					packets.clear();
					packetsTableViewer.refresh();
					sendPacketsIndex = 0;
					updateButtonStates();
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {}
		});
		
		// The 'Send packets' section composite holder (table + tool bar).
		Composite sendPacketsTableSection = new Composite(sendPacketsSection, SWT.NONE);
		GridLayout sendPacketsTableLayout = new GridLayout(2, false);
		sendPacketsTableLayout.marginHeight = 0;
		sendPacketsTableLayout.marginWidth = 0;
		sendPacketsTableLayout.horizontalSpacing = 0;
		sendPacketsTableSection.setLayout(sendPacketsTableLayout);
		sendPacketsTableSection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		sendPacketsTableSection.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		sendPacketsTableSection.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// SWT.SINGLE means at most one row is selected, so the first element from
		// getSelectedPacket is the whole selection.
		packetsTableViewer = new TableViewer(sendPacketsTableSection, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.SINGLE | SWT.BORDER);
		GridData viewerData = new GridData(SWT.FILL, SWT.FILL, true, true);
		packetsTableViewer.getTable().setLayoutData(viewerData);
		// ArrayContentProvider reads the list again on every refresh, so in-place changes show
		// after refresh() alone.
		packetsTableViewer.setContentProvider(ArrayContentProvider.getInstance());
		packetsTableViewer.setLabelProvider(new ATPacketLabelProvider());
		packetsTableViewer.getTable().setFont(FontsPalette.FONT_STANDARD.getFont());
		packetsTableViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				editSelectedPacket();
			}
		});
		// Clearing the selection does not trigger an update; only a non-empty selection refreshes
		// the controls.
		packetsTableViewer.addSelectionChangedListener(new ISelectionChangedListener(){

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				 if(getSelectedPacket() != null) {
					 updateButtonStates();
				 }
			}
			
		});
		packetsTableViewer.getTable().setHeaderVisible(true);
		packetsTableViewer.getTable().setLinesVisible(false);
		packetsTableViewer.getTable().setBackground(ColorsPalette.COLOR_WHITE.getColor());
		
		// Duplicate packet menu item.
		MenuManager manager = new MenuManager();
		Action menuAction = new Action("Duplicate", 
				PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_COPY)) {
				@Override
				public void run() {
					ATPacket selectedPacket = getSelectedPacket();
					if(selectedPacket == null)
						return;
					// The copy keeps the source's data, passes true as the second argument (adding
					// passes false), and gets " - Copy" added to its name; it is appended at the
					// end and selected.
					ATPacket newPacket = new ATPacket(selectedPacket.getPacketData(), true, selectedPacket.getPacketName() + " - Copy");
					packets.add(newPacket);
					packetsTableViewer.setInput(packets);
					packetsTableViewer.refresh();
					packetsTableViewer.getTable().setSelection(packetsTableViewer.getTable().getItemCount()-1);
					updateButtonStates();
				};
		};
		manager.add(menuAction);
		manager.add(new Separator("additions"));
		packetsTableViewer.getTable().setMenu(manager.createContextMenu(packetsTableViewer.getTable()));
		
		// The first column has no header text; the label provider decides what it shows.
		TableColumn columnZero = new TableColumn(packetsTableViewer.getTable(), SWT.CENTER);
		TableColumn columnOne = new TableColumn(packetsTableViewer.getTable(), SWT.LEFT);
		columnOne.setText("Name");		
		TableColumn columnTwo = new TableColumn(packetsTableViewer.getTable(), SWT.LEFT);
		columnTwo.setText("Data");
		
		// Create a tableLayout for the composite
		AutoResizeTableLayout tableLayout = new AutoResizeTableLayout(packetsTableViewer.getTable());
		// Add columns to the layout	
		tableLayout.addColumnData(new ColumnWeightData(10, 10, false));
		// Column weights 10/30/60 share the table width, and the second argument is each column's
		// minimum width.
		tableLayout.addColumnData(new ColumnWeightData(30, 15, false));	
		tableLayout.addColumnData(new ColumnWeightData(60, 35, false));
		
		packetsTableViewer.setInput(packets);

		// Tool bar to manage the packets in the table.
		Composite packetsButtonsSection = new Composite(sendPacketsTableSection, SWT.NONE);
		GridLayout toolBarLayout = new GridLayout(1, false);
		toolBarLayout.marginHeight = 0;
		toolBarLayout.marginWidth = 0;
		toolBarLayout.verticalSpacing = 0;
		packetsButtonsSection.setLayout(toolBarLayout);
		packetsButtonsSection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		
		ToolBar sendPacketsButtonsBar = new ToolBar(packetsButtonsSection, SWT.FLAT | SWT.VERTICAL);
		
		// Add packet tool item.
		addToolItem = new ToolItem(sendPacketsButtonsBar, SWT.NONE);
		addToolItem.setToolTipText("Add new packet to the list");
		addToolItem.setImage(ImagesPalette.OBJ_24_ADD.getImage());
		addToolItem.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Create the existing packet list.
				String[] packetList = new String[packets.size()];
				for (int i = 0; i < packets.size(); i++) {
					packetList[i] = ((ATPacket)packets.get(i)).getPacketName();
				}
				// Falls back to a new Shell when this control has none, so the dialog always has a
				// parent.
				Shell shell = getShell() == null ? new Shell() : getShell();
				AddPacketDialog dialog = new AddPacketDialog(shell, null, packetList, sendPacketsIndex);
				if(dialog.open() == Window.OK) {
					// The dialog decides whether the counter moves; a cancelled dialog leaves it
					// unchanged.
					if(dialog.shouldIncrementNameIndex()) {
						sendPacketsIndex++;
					}
					ATPacket newPacket = new ATPacket(dialog.getPacketData(), false, dialog.getPacketName());
					packets.add(newPacket);
					packetsTableViewer.setInput(packets);
					packetsTableViewer.refresh();
					packetsTableViewer.getTable().setSelection(packetsTableViewer.getTable().getItemCount()-1);
					updateButtonStates();
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {}
		});
		
		// Edit packet tool item.
		editToolItem = new ToolItem(sendPacketsButtonsBar, SWT.NONE);
		editToolItem.setToolTipText("Edit selected packet");
		editToolItem.setImage(ImagesPalette.OBJ_24_EDIT.getImage());
		editToolItem.setEnabled(false);
		editToolItem.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				editSelectedPacket();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {}
		});
		
		// Remove packet tool item.
		removeToolItem = new ToolItem(sendPacketsButtonsBar, SWT.NONE);
		removeToolItem.setToolTipText("Remove selected packet from the list");
		removeToolItem.setImage(ImagesPalette.OBJ_24_REMOVE.getImage());
		removeToolItem.setEnabled(false);
		removeToolItem.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				if(getSelectedPacket() != null) {
					// remove(Object) uses equals and removes the first matching element.
					packets.remove(getSelectedPacket());
					packetsTableViewer.refresh();
					// Emptying the list one row at a time resets the counter, just as "remove all"
					// does.
					if(packetsTableViewer.getTable().getItemCount() == 0)
						sendPacketsIndex = 0;
					updateButtonStates();
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {}
		});
		
		Label spacer = new Label(packetsButtonsSection, SWT.NONE);
		GridData spacerData = new GridData(SWT.FILL, SWT.FILL, false, false);
		spacerData.heightHint = 16;
		spacer.setLayoutData(spacerData);
		
		ToolBar moveToolBar = new ToolBar(packetsButtonsSection, SWT.FLAT | SWT.VERTICAL);
		
		// Move up tool item.
		moveUpToolItem = new ToolItem(moveToolBar, SWT.NONE);
		moveUpToolItem.setToolTipText("Move selected packet up");
		moveUpToolItem.setImage(ImagesPalette.OBJ_24_UP.getImage());
		moveUpToolItem.setEnabled(false);
		moveUpToolItem.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				ATPacket packetToMoveUp = getSelectedPacket();
				if(packetToMoveUp == null)
					return;
				// Finds the row by equals. If nothing matches, the index stays 0 and the move is
				// skipped.
				int packetIndex = 0;
				for(int i = 0; i < packets.size(); i++) {
					if(((ATPacket)packets.get(i)).equals(packetToMoveUp)) {
						packetIndex = i;
						break;
					}
				}
				// Remove, then insert one place earlier. For example, [A,B,C] with B at 1 becomes
				// [A,C], then [B,A,C].
				if(packetIndex != 0) {
					packets.remove(packetToMoveUp);
					packets.add(packetIndex - 1, packetToMoveUp);
					packetsTableViewer.refresh();
					updateButtonStates();
				}
			}
			
		});
		
		// Move down tool item.
		moveDownToolItem = new ToolItem(moveToolBar, SWT.NONE);
		moveDownToolItem.setToolTipText("Move selected packet down");
		moveDownToolItem.setImage(ImagesPalette.OBJ_24_DOWN.getImage());
		moveDownToolItem.setEnabled(false);
		moveDownToolItem.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				ATPacket packetToMoveDown = getSelectedPacket();
				if(packetToMoveDown == null)
					return;
				// If nothing matches, the index stays 0, so a packet that is not found can still
				// be moved down.
				int packetIndex = 0;
				for(int i = 0; i < packets.size(); i++) {
					if(((ATPacket)packets.get(i)).equals(packetToMoveDown)) {
						packetIndex = i;
						break;
					}
				}
				// Remove, then insert one place later. For example, [A,B,C] with B at 1 becomes
				// [A,C], then inserting at 2 gives [A,C,B]. The last row stays where it is.
				if( packetIndex != packets.size() - 1) {
					packets.remove(packetToMoveDown);
					packets.add(packetIndex + 1, packetToMoveDown);
					packetsTableViewer.refresh();
					updateButtonStates();
				}
			}
		});
		
		// 'Send a single packet' section.
		Composite sendPacketSection = new Composite(bottomComposite, SWT.NONE);
		GridLayout sendPacketLayout = new GridLayout(1, false);
		sendPacketLayout.marginHeight = 0;
		sendPacketLayout.marginWidth = 0;
		sendPacketSection.setLayout(sendPacketLayout);
		GridData sendPacketData = new GridData(SWT.FILL, SWT.FILL, false, true);
		sendPacketData.minimumWidth = 250;
		sendPacketSection.setLayoutData(sendPacketData);
		sendPacketSection.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		sendPacketSection.setBackgroundMode(SWT.INHERIT_FORCE);

		// 'Send a single packet' label.
		Label singleLabel = new Label(sendPacketSection, SWT.NONE);
		GridData singleLabelData = new GridData(SWT.FILL, SWT.FILL, true, false);
		singleLabelData.verticalIndent = 6;
		singleLabel.setLayoutData(singleLabelData);
		singleLabel.setText("Send a single packet");
		singleLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		singleLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		singleLabel.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		
		// Send single packet button holder.
		Composite sendSinglePacketSection = new Composite(sendPacketSection, SWT.NONE);
		GridLayout packetButtonLayout = new GridLayout(1, false);
		packetButtonLayout.marginHeight = 7;
		packetButtonLayout.marginWidth = 10;
		sendSinglePacketSection.setLayout(packetButtonLayout);
		GridData sendSinglePacketData = new GridData(SWT.FILL, SWT.FILL, false, false);
		sendSinglePacketData.minimumWidth = 300;
		sendSinglePacketSection.setLayoutData(sendSinglePacketData);
		sendSinglePacketSection.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		sendSinglePacketSection.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// Send single packet button.
		sendSelectedButton = new Button(sendSinglePacketSection, SWT.PUSH);
		GridData sendSelectedButtonData = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
		sendSelectedButtonData.widthHint = -1;
		sendSelectedButtonData.heightHint = 38;
		sendSelectedButton.setLayoutData(sendSelectedButtonData);
		sendSelectedButton.setAlignment(SWT.LEFT);
      	sendSelectedButton.setImage(ImagesPalette.OBJ_24_PLAY.getImage());
		sendSelectedButton.setText("Send selected packet");
		sendSelectedButton.setToolTipText("Send selected packet");
		sendSelectedButton.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		sendSelectedButton.setEnabled(false);
		sendSelectedButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		sendSelectedButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {

				// The button is disabled around the call. sendPacket only starts a thread, so it
				// is re-enabled straight away and not when the send finishes. With no selection it
				// stays disabled after the error.
				sendSelectedButton.setEnabled(false);
				if (getSelectedPacket() != null) {
					sendPacket(getSelectedPacket().getPacketData());
					sendSelectedButton.setEnabled(true);
					
				} else {
					XctungPlugin.openError(ERROR_TITLE_SENDING, "There is not any packet selected in the list.");
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {}
			
		});
		
		// 'Send sequence'.
		Label sendSequenceLabel = new Label(sendPacketSection, SWT.NONE);
		GridData sendSequenceLabelData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		sendSequenceLabelData.verticalIndent = 6;
		sendSequenceLabel.setLayoutData(sendSequenceLabelData);
		sendSequenceLabel.setText("Send sequence");
		sendSequenceLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		sendSequenceLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		sendSequenceLabel.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		
		// Composite to hold the controls related to the sending sequence feature.
		Composite sendDataSection = new Composite(sendPacketSection, SWT.NONE);
		GridLayout sendDataLayout = new GridLayout(2, false);
		sendDataLayout.marginHeight = 10;
		sendDataLayout.marginWidth = 10;
		sendDataSection.setLayout(sendDataLayout);
		GridData sendCompositeData = new GridData(SWT.FILL, SWT.FILL, false, false);
		sendCompositeData.minimumWidth = 300;
		sendCompositeData.verticalIndent = 5;
		sendDataSection.setLayoutData(sendCompositeData);
		sendDataSection.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		sendDataSection.setBackgroundMode(SWT.INHERIT_FORCE);
		

		Label periodLabel = new Label(sendDataSection, SWT.NONE);
		periodLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		periodLabel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		periodLabel.setText("Transmit interval (ms): ");
		periodLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		periodSpinner = new Spinner(sendDataSection, SWT.NONE);
		GridData periodSpinnerData = new GridData(SWT.FILL, SWT.CENTER, true, false); 
		periodSpinnerData.widthHint = 55;
		periodSpinner.setLayoutData(periodSpinnerData);
		// Range 0 to 60000 ms, the same bounds as the load clamp and the delayed check below.
		periodSpinner.setMaximum(60000);
		periodSpinner.setMinimum(0);
		periodSpinner.setSelection(500);
		periodSpinner.setIncrement(1);
		periodSpinner.setTextLimit(5);
		periodSpinner.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		periodSpinner.setFont(FontsPalette.FONT_STANDARD.getFont());
		periodSpinner.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent arg0) {
				// Debounce: each edit cancels the pending check and schedules a new one. purge
				// drops cancelled tasks from the timer queue.
				if(repeatTimesTimer == null) {
					repeatTimesTimer = new Timer(true);
				} else {
					repeatTimesTask.cancel();
					repeatTimesTimer.purge();
				}
				repeatTimesTask = new TimerTask() {
					@Override
					public void run() {
						try {
							// Together with the 500 ms schedule delay, this sleep makes the check
							// run about one second after the last edit.
							Thread.sleep(500L);
						} catch (InterruptedException e) {
						}
						
						//Make the changes to the UI in the UI thread
						XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
							public void run() {
								try {
									// Typed text is parsed directly. Out-of-range values are
									// clamped to 0 or 60000, and text that cannot be parsed, such
									// as an empty field, resets the spinner to 500. sendPeriod
									// always takes the resulting selection.
									int length = Integer.valueOf(periodSpinner.getText());
									
									if(length < 0)
										periodSpinner.setSelection(0);
									else if(length > 60000) {
										periodSpinner.setSelection(60000);
									}
								} catch (Exception e) {
									periodSpinner.setSelection(500);
								}
								sendPeriod = periodSpinner.getSelection();
							}
						});
						
					}
				};
				
				repeatTimesTimer.schedule(repeatTimesTask, 500);
				
			}
			
		});
		
		Composite repeatTimesSection = new Composite(sendDataSection, SWT.NONE);
		GridLayout repeatTimesLayout = new GridLayout(2, false);
		repeatTimesLayout.marginHeight = 0;
		repeatTimesLayout.marginWidth = 0;
		repeatTimesSection.setLayout(repeatTimesLayout);
		GridData repeatTimesSectionData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		repeatTimesSectionData.horizontalIndent = 10;
		repeatTimesSection.setLayoutData(repeatTimesSectionData);
		repeatTimesSection.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		repeatTimesSection.setBackgroundMode(SWT.INHERIT_FORCE);
		
		repeatTimesButton = new Button(repeatTimesSection, SWT.RADIO | SWT.RIGHT);
		GridData repeatTimesRadioButtonData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		repeatTimesButton.setLayoutData(repeatTimesRadioButtonData);
		repeatTimesButton.setText("Repeat times");
		repeatTimesButton.setSelection(true);
		repeatTimesButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		repeatTimesButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// SWT radios in one parent deselect each other and fire for both buttons, so
				// either listener can set sendLoop. The count field is editable only in repeat
				// mode.
				sendLoop = !repeatTimesButton.getSelection();
				repeatTimesText.setEnabled(repeatTimesButton.getSelection());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		// Repeat times TextField.
		repeatTimesText = new Text(repeatTimesSection, SWT.BORDER);
		GridData repeatTimesTextData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		repeatTimesTextData.widthHint = 30;
		repeatTimesText.setLayoutData(repeatTimesTextData);
		repeatTimesText.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		repeatTimesText.setText("1");
		repeatTimesText.setTextLimit(4);
		repeatTimesText.setFont(FontsPalette.FONT_STANDARD.getFont());
		repeatTimesText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				// Keeps only digits, strips leading zeros and turns empty input into 1. For
				// example, "a0$12" becomes "012" and then "12", and "000" becomes "1". With the
				// 4-character limit, typed counts go up to 9999.
				if(updatingRepeatText)
					return;
				updatingRepeatText = true;
				String old = repeatTimesText.getText();
				String newText = "";
				for(int i = 0; i < old.length(); i++) {
					if(old.charAt(i) >= '0' && old.charAt(i) <= '9') {
						newText += old.charAt(i);
					}
				}
				// Remove leading zeros.
				while (newText.startsWith("0")) {
					newText = newText.substring(1);
				}
				// Empty string parse exception catching
				if(newText.length() == 0) {
					newText = "1";
				}
				repeatTimesText.setText(newText);
				repeatTimes = Integer.valueOf(newText);
				// Puts the cursor at the end, because rewriting the text would otherwise move it.
				repeatTimesText.setSelection(newText.length(), newText.length());
				updatingRepeatText = false;		
			}
		});
		
		loopButton = new Button(repeatTimesSection, SWT.RADIO);
		GridData loopButtonData = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
		loopButton.setLayoutData(loopButtonData);
		loopButton.setText(" Loop infinitely");
		loopButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		loopButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				sendLoop = loopButton.getSelection();
				repeatTimesText.setEnabled(!loopButton.getSelection());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		
		startSequenceButton = new Button(sendDataSection, SWT.PUSH);
		GridData buttonData = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1);
		buttonData.widthHint = 185;
		buttonData.heightHint = 38;
		buttonData.verticalIndent = 3;
		startSequenceButton.setLayoutData(buttonData);
		startSequenceButton.setAlignment(SWT.LEFT);
		startSequenceButton.setImage(ImagesPalette.OBJ_24_PLAY.getImage());
		startSequenceButton.setText("Start sequence");
		startSequenceButton.setToolTipText("Start sending packets");
		startSequenceButton.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		startSequenceButton.setEnabled(false);
		startSequenceButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		startSequenceButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// One button starts and stops the sequence; the inherited sendingData flag decides
				// which.
				if (sendingData) {
					stopSequence();
				} else {
					startSequence();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {}
			
		});
		
		// The natural height of the bottom pane raises minHeightFramesInjector when it is above
		// 270 px. The sash checks and the minimum height of the scrolled holder use this value.
		if(270 < bottomComposite.computeSize(-1, -1).y)
			minHeightFramesInjector = bottomComposite.computeSize(-1, -1).y;
		updateButtonStates();
		
		sashForm.setWeights(new int[] {45, 55});
		consoleHolder.setContent(sashForm);
		// Minimum scroll height = bottom minimum + 120 px top minimum + 5 px sash. For example,
		// 270 gives 395.
		consoleHolder.setMinHeight(minHeightFramesInjector + 120 + 5);
		consoleHolder.setMinWidth(500);
		
		// Update the sashes once, 500 ms after the control has been drawn.
		timer = new Timer(true);
		sashUpdateTask = new TimerTask() {
			public void run() {
				// Perform re-calculation of sizes in the main thread.
				XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
					public void run() {
						updateSashes();				
					}
				});
			}
		};
		timer.schedule(sashUpdateTask, 500);
	}
	
	@Override
	public boolean configureSashes() {
		// Returns true once the sash exists and has been set up, and false if it has not been
		// found yet.
		sash = getSash(sashForm);
		if(sash != null) {
			sash.setBackground(ColorsPalette.COLOR_WHITE.getColor());
			sash.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {
				}

				public void widgetSelected(SelectionEvent e) {
					int totalAvailableHeight = sashForm.getBounds().height;

					// Apply resize limits to the object that is being sized.
					e.y = Math.min(Math.max(e.y, 120), totalAvailableHeight - minHeightFramesInjector - 5);

					frameViewer.resizeStyledTexts();
				}
			});
			frameViewer.configureSashes();
			return true;
		}
		return false;
	}
	
	@Override
	protected void updateSashes() {
		// Does nothing until configureSashes has found the sash.
		if (sash == null)
			return;
		
		// Calculates the available height for the section.
		int totalAvailableHeight = sashForm.getBounds().height;
		int topCompHeight = topComposite.getBounds().height;
		int bottomCompHeight = bottomComposite.getBounds().height;

		// Only runs when a pane is below its floor, and the top pane is checked first. For
		// example, with 500 px total, a 270 px minimum and a 100 px top, the top becomes 120, the
		// sash sits at 120 and the bottom starts at 125 with height 375. With a good top but a 200
		// px bottom, the top becomes 225 and the bottom 270 at y 230.
		if (topCompHeight < 120 || bottomCompHeight < minHeightFramesInjector) {
			int topHeight = topCompHeight < 120 ? 120 : totalAvailableHeight - minHeightFramesInjector - 5;
			int bottomHeight = topCompHeight < 120  ? totalAvailableHeight - 120 - 5 : minHeightFramesInjector;
			topComposite.setBounds(topComposite.getBounds().x, topComposite.getBounds().y,
					topComposite.getBounds().width, topHeight);
			sash.setBounds(sash.getBounds().x, topHeight, sash.getBounds().width, 5);
			bottomComposite.setBounds(bottomComposite.getBounds().x,
					topHeight + 5 , bottomComposite.getBounds().width, bottomHeight);
		}

		// The viewer's text areas are resized every time, even when the pane bounds were left as
		// they were.
		frameViewer.resizeStyledTexts();
	}
	
	/**
	 * Returns the selected packet or null if none.
	 * 
	 * @return The selected packet, null if none.
	 */
	private ATPacket getSelectedPacket() {
		// Returns the first selected element, which is the only one because the table allows
		// single selection.
		if ((IStructuredSelection)packetsTableViewer.getSelection() != null
				&& ((IStructuredSelection)packetsTableViewer.getSelection()).getFirstElement() != null)
			return (ATPacket)((IStructuredSelection)packetsTableViewer.getSelection()).getFirstElement();
		return null;
	}
	
	/**
	 * Updates the state of the buttons in the UI, optimizing their behavior to 
	 * the user experience and the current state.
	 */
	private void updateButtonStates() {
		
		// While a sequence runs, the disabled state set by startSequence must hold, so this
		// returns early. finishedPeriodicDataWrite clears the flag before it calls here.
		if(sendingData)
			return;
		//Make the changes to the UI in the UI thread
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				// Everything starts enabled, and each later rule disables some controls. The order
				// matters: the empty-table and no-selection rules return early, so the edge rules
				// only see a selected row.
				addToolItem.setEnabled(true);
				removeToolItem.setEnabled(true);
				removeAllToolItem.setEnabled(true);
				
				moveUpToolItem.setEnabled(true);
				editToolItem.setEnabled(true);
				moveDownToolItem.setEnabled(true);
				
				loadToolItem.setEnabled(true);
				saveToolItem.setEnabled(true);
				// Both send buttons need a live connection and a selected packet.
				if(isConnected() && getSelectedPacket() != null) {
					startSequenceButton.setEnabled(true);
					sendSelectedButton.setEnabled(true);
				} else {
					startSequenceButton.setEnabled(false);
					sendSelectedButton.setEnabled(false);
				}
				if(packetsTableViewer.getTable().getItemCount() == 0) {
					removeToolItem.setEnabled(false);
					removeAllToolItem.setEnabled(false);
					moveUpToolItem.setEnabled(false);
					editToolItem.setEnabled(false);
					moveDownToolItem.setEnabled(false);
					saveToolItem.setEnabled(false);
					sendSelectedButton.setEnabled(false);
					startSequenceButton.setEnabled(false);
					return;
				}
				if(getSelectedPacket() == null) {
					addToolItem.setEnabled(true);
					removeToolItem.setEnabled(false);
					removeAllToolItem.setEnabled(true);
					moveUpToolItem.setEnabled(false);
					editToolItem.setEnabled(false);
					moveDownToolItem.setEnabled(false);
					sendSelectedButton.setEnabled(false);
					return;
				}
				int items = packetsTableViewer.getTable().getItemCount();
				// Only reached with a selection, so index 0 of the table selection exists. For
				// example, with 3 rows and index 2, only "move down" is turned off.
				int index = packetsTableViewer.getTable().indexOf(packetsTableViewer.getTable().getSelection()[0]);
				if(index == 0) {
					moveUpToolItem.setEnabled(false);
					if(items == 1)
						moveDownToolItem.setEnabled(false);
				}
				if(index == items - 1) {
					moveDownToolItem.setEnabled(false);
					if(items == 1)
						moveUpToolItem.setEnabled(false);
				}
				
			}
		});
	}
	
	/**
	 * Returns a string built from the received byte array where the non-printable characters
	 * are replaced by dots.
	 * <p>The printable characters and carriage returns are not modified.</p>
	 * 
	 * @param bytes Byte array containing the bytes to get the printable characters from.
	 * 
	 * @return A string with the printable characters of the given byte array and a dot for each 
	 *         non-printable one.
	 */
	public String getPrintableString(byte[] bytes) {
		// Bytes are signed in Java, so values 0x80 to 0xFF are negative and always become dots.
		// For example, {0x41, 0x0A, 0x0D, 0xFF} gives "A", '.', '\r', '.'.
		byte[] printableBuffer = new byte[bytes.length];
		
		for(int i = 0; i < bytes.length; i++){
			// Check if character is printable ( >= 32 && <= 126 (decimal index in ASCII table) ) or a carriage return.
			if ((bytes[i] <= 126 && bytes[i] >= 32) || bytes[i] == 13)
				printableBuffer[i] = bytes[i];
			else
				printableBuffer[i] = '.';
		}
		
		try {
			// ISO-8859-1 maps each byte to exactly one character, so the string length matches the
			// input. Every Java platform must support this charset, so the fallback only covers
			// the checked exception.
			return new String(printableBuffer, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return new String(printableBuffer, Charset.defaultCharset());
		}
	}
	
	@Override
	public void finishedPeriodicDataWrite() {
		// The flag is cleared before the UI work so that updateButtonStates, called at the end,
		// does not return early.
		sendingData = false;
		
		// Widget updates are done on the UI thread through syncExec.
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				startSequenceButton.setText("Start sequence");
				startSequenceButton.setImage(ImagesPalette.OBJ_24_PLAY.getImage());
				startSequenceButton.setToolTipText("Start sending packets");
				periodSpinner.setEnabled(true);
				repeatTimesButton.setEnabled(true);
				loopButton.setEnabled(true);
				// The count field is enabled again only if the repeat radio is the selected one.
				repeatTimesText.setEnabled(repeatTimesButton.getSelection());
				frameViewer.setTextsBackground(ColorsPalette.COLOR_WHITE.getColor());

				updateButtonStates();
			}
		});
	}
	
	@Override
	public void connect() {
		super.connect();
		
		// A failed connection only greys the viewer. No polling thread is started, and the button
		// states are not recomputed on this path.
		if (!isConnected()) {
			frameViewer.setTextsBackground(ColorsPalette.COLOR_VERY_LIGHT_GRAY.getColor());
			return;
		}
		
		// Start polling thread.
		pollingThread = new Thread() {
			@Override
			public void run() {
				// Polls every 50 ms and stops when the connection drops or the viewer is disposed.
				// An interrupt only ends the sleep early, and the loop then checks isConnected
				// again.
				while (isConnected()) {
					if (frameViewer.isDisposed())
						break;
					
					frameViewer.processPackets();
					
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						// Do nothing.
					}
				}
			}
		};
		pollingThread.start();
		
		frameViewer.setTextsBackground(ColorsPalette.COLOR_WHITE.getColor());
		
		updateButtonStates();
	}
	
	@Override
	public void disconnect() {
		
		try {
			// The finally block makes sure the polling thread is woken even if the base disconnect
			// throws.
			super.disconnect();
		} finally {
			if (pollingThread != null && pollingThread.isAlive())
				pollingThread.interrupt();
		}
		
		frameViewer.setTextsBackground(ColorsPalette.COLOR_VERY_LIGHT_GRAY.getColor());
		
		updateButtonStates();
	}
	
	/**
	 * synchronized only covers starting the thread; the send itself runs on the new thread, so the
	 * UI thread is not blocked and several sends can overlap.
	 */
	public synchronized void sendPacket(final byte[] data) {
		new Thread() {
			@Override
			public void run() {
				sendData(data);
			}
		}.start();
	}
	
	/**
	 * Returns whether the console is currently sending packets or not.
	 * 
	 * @return <code>true</code> if the console is currently sending packets in background,
	 * 		   <code>false</code> otherwise.
	 *         
	 * @see AbstractPacketsConsoleControl#sendData(byte[])
	 */
	public boolean isSendingPackets() {
		// Returns the inherited flag that startSequence sets and finishedPeriodicDataWrite clears.
		return sendingData;
	}
	
	/**
	 * Creates the periodic data writer used to send the packets sequence.
	 * 
	 * <p>It is called when the start sequence button is pressed.</p>
	 * 
	 * @return The created periodic data writer.
	 * 
	 * @see PeriodicDataWriter
	 */
	abstract PeriodicDataWriter createPeriodicDataWriter();
	
	/**
	 * Sends the given data to the connected device.
	 * 
	 * @param data The new data to send.
	 * 
	 * @see AbstractPacketsConsoleControl#isSendingPackets()
	 */
	public abstract void sendData(byte[] data);
	
	/**
	 * Returns the <code>XBeeInterface</code> .
	 * 
	 * @return XBeeInterface object.
	 */
	abstract XBeeInterface getXBeeInterface();
	
	/**
	 * Shared by the edit button and a double-click. The dialog is seeded with the selected packet,
	 * whose name and data are then changed in place; the counter is never advanced here.
	 */
	private void editSelectedPacket() {
		ATPacket selectedPacket = getSelectedPacket();
		if(selectedPacket != null) {
			String[] packetList = new String[packets.size()];
			for (int i = 0; i < packets.size(); i++) {
				packetList[i] = ((ATPacket)packets.get(i)).getPacketName();
			}
			Shell shell = getShell() == null ? new Shell() : getShell();
			AddPacketDialog dialog = new AddPacketDialog(shell, selectedPacket, packetList, sendPacketsIndex);
			if(dialog.open() == Window.OK) {
				selectedPacket.setPacketName(dialog.getPacketName());
				selectedPacket.setPacketData(dialog.getPacketData());
				packetsTableViewer.refresh();
				updateButtonStates();
			}
		}
	}
	
	/**
	 * Starts sending the send packets.
	 */
	private void startSequence() {
		// A snapshot of the list as hex strings, made before createPeriodicDataWriter is called.
		// List edits are locked while the sequence runs.
		dataList = new ArrayList();
		for(ATPacket p : (ArrayList<ATPacket>)packets) {
			dataList.add(p.getPacketDataHexString());
		}
		
		// Set data writing to true so the user cannot edit the TextField.
		periodicDataWriter = createPeriodicDataWriter();
		// The flag is set before the writer starts. While it is set, the button acts as "Stop" and
		// updateButtonStates leaves the controls alone.
		sendingData = true;
		periodicDataWriter.start();
		// Change the 'Start sequence' button to 'Stop sequence' button.
		startSequenceButton.setText("Stop sequence");
		startSequenceButton.setImage(ImagesPalette.OBJ_24_STOP.getImage());
		startSequenceButton.setToolTipText("Stop sending packets");
		
		periodSpinner.setEnabled(false);
		sendSelectedButton.setEnabled(false);
		repeatTimesButton.setEnabled(false);
		loopButton.setEnabled(false);
		repeatTimesText.setEnabled(false);
		addToolItem.setEnabled(false);
		removeToolItem.setEnabled(false);
		removeAllToolItem.setEnabled(false);
		moveUpToolItem.setEnabled(false);
		editToolItem.setEnabled(false);
		moveDownToolItem.setEnabled(false);
		loadToolItem.setEnabled(false);
		// Save stays available during a sequence, and every other list and option control is
		// locked.
		saveToolItem.setEnabled(true);
		
		frameViewer.setTextsBackground(ColorsPalette.COLOR_VERY_LIGHT_GRAY.getColor());
	}
	
	private void stopSequence() {
		if(periodicDataWriter != null) {
			// This only asks the writer to stop; the button text and controls are restored in
			// finishedPeriodicDataWrite.
			periodicDataWriter.stopWriting();
		}
	}
}
