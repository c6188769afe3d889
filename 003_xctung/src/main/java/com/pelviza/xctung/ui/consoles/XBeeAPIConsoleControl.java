/*
 * Builds the API-mode XBee console: a vertical sash with a frames viewer on top and a frames
 * injector below, where the user keeps a list of frames, sends one of them or sends the whole list
 * as a timed sequence. The frames list is one ArrayList shared by the table viewer, the add, edit,
 * move and remove actions, load and save, and startSequence. connect registers the viewer as the
 * device's receive and send listener and starts a thread that refreshes it every 100 ms.
 * disconnect interrupts that thread and removes the listeners. startSequence turns the list into
 * hex strings for a PeriodicDataWriter, and finishedPeriodicDataWrite is where the sequence
 * controls are reset. updateButtons decides which controls are enabled, but does nothing while
 * sendingData is set.
 */
package com.pelviza.xctung.ui.consoles;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.providers.SendFramesLabelProvider;
import com.pelviza.xctung.ui.consoles.dialogs.AddFrameDialog;
import com.pelviza.xctung.ui.consoles.models.APIConsoleRecorder;
import com.pelviza.xctung.ui.consoles.models.FramesListFrame;
import com.pelviza.xctung.ui.consoles.tools.XMLFramesPacketsParser;
import com.pelviza.xctung.ui.consoles.tools.XMLFramesPacketsWriter;
import com.pelviza.xctung.ui.util.AutoResizeTableLayout;
import com.pelviza.xctung.ui.views.XBeeConsoleView;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.xbee.XBeeAddon;

import java.io.File;
import java.io.IOException;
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
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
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
import org.eclipse.ui.PlatformUI;

/**
 * The XBee API console control.
 */
public class XBeeAPIConsoleControl extends AbstractXBeeConsoleControl implements WriteAPIFrameListener {

	// Constants.
	private static final int SASH_WEIGHT_EXPLORER = 45;
	/**
	 * With the explorer weight above, gives the viewer and injector panes a 45:55 split when
	 * setWeights runs at the end of drawControl.
	 */
	private static final int SASH_WEIGHT_PRODUCER = 55;
	/**
	 * Minimum height in pixels of the top viewer pane. It is used as its layout hint, as the lower
	 * bound when dragging the sash, in updateSashes and in the scrolled holder's minimum height.
	 */
	private static final int MIN_HEIGHT_PROJECT_EXPLORER = 200;
	/**
	 * Sash thickness in pixels. It is also the gap subtracted or added wherever the two pane
	 * heights are worked out from the sash form height.
	 */
	private static final int SASH_WIDTH = 5;
	
	/**
	 * Floor for the injector pane's minimum height. drawControl raises minHeightFramesInjector
	 * above it when the pane's preferred height is larger.
	 */
	private static final int INJECTOR_ERROR_DIALOG_Y = 270;
	
	/**
	 * Lower pane: frames table, its tool bars and the single and sequence send controls.
	 */
	private Composite injectorPanel;
	private Composite viewerPanel;
	
	//Tool bar items
	ToolItem addItem;
	/**
	 * All of these items are switched on and off together by updateButtons and startSequence.
	 */
	ToolItem removeItem;
	ToolItem removeAllItem;
	ToolItem upItem;
	ToolItem downItem;
	ToolItem editItem;
	ToolItem loadItem;
	ToolItem saveItem;
	
	//Widgets
	Button sendButton;
	/**
	 * The same button starts and stops a sequence, depending on sendingData.
	 */
	Button startButton;
	Button repeatCheck;
	Button loopCheck;
	SashForm sashForm;
	TableViewer tableViewer;
	private Sash sash;
	Spinner intervalSpinner;
	Text repeatText;
	
	/**
	 * Holds FramesListFrame objects and is the same instance given to the table viewer as input.
	 * loadFramesList replaces the reference, so it calls setInput again afterwards.
	 */
	ArrayList frames = new ArrayList();
	/**
	 * Sequence interval in milliseconds. It follows the spinner through its modify listener, and
	 * the default of 500 matches the spinner's initial selection.
	 */
	int transmitInterval = 500;
	/**
	 * Number of passes for a sequence when not looping. It follows repeatText, and a non-numeric
	 * entry leaves the last parsed value in place.
	 */
	int repeatTimes = 1;
	/**
	 * Passed to AddFrameDialog. It grows by one when the add dialog asks for it and returns to 0
	 * whenever the list becomes empty through remove or remove all.
	 */
	int nextIndex = 0;
	boolean loop = false; //if loop is enabled.
	boolean sendingSequence = false;
	Timer timer = null;
	TimerTask timerTask;
	/**
	 * Refresh thread started in connect and interrupted in disconnect.
	 */
	private Thread dataThread;
	/**
	 * Top-pane viewer. It is also the packet listener registered on the device while connected.
	 */
	APIFramesViewerControl framesViewer;
	
	/**
	 * The Constructor.
	 * 
	 * @param parent The parent composite.
	 * @param view The console view that hosts this control.
	 * @param xbeeDevice The XBee device represented by this control.
	 * 
	 * @see com.pelviza.xbee.XBeeDevice
	 */
	public XBeeAPIConsoleControl(Composite parent, XBeeConsoleView view, XBeeDevice xbeeDevice) {
		super(parent, view, xbeeDevice);
		setTxLabel("Tx frames:");
		setRxLabel("Rx frames:");
		// Registers this control as a console-attached listener of its hosting view.
		view.addConsoleAttachedListener(this);
		consoleRecorder = new APIConsoleRecorder(xbeeDevice);
	}

	@Override
	protected void drawControl() {
		// The base drawing runs before consoleHolder is used below as the sash form's parent.
		super.drawControl();
		// Create the sash form.
		sashForm = new SashForm(consoleHolder, SWT.VERTICAL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		sashForm.setLayoutData(gd);
		sashForm.setSashWidth(SASH_WIDTH);
		sashForm.setBackground(parent.getBackground());
		
		// Set up the frames viewer composite.
		viewerPanel = new Composite(sashForm, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 0;
		viewerPanel.setLayout(gridLayout);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Both the minimum and the hint are set, so the pane starts at and cannot be laid out
		// below 200 px.
		gd.minimumHeight = MIN_HEIGHT_PROJECT_EXPLORER;
		gd.heightHint = MIN_HEIGHT_PROJECT_EXPLORER;
		viewerPanel.setLayoutData(gd);
		viewerPanel.setBackgroundMode(SWT.INHERIT_FORCE);
		viewerPanel.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		// The viewer gets this control as a back reference.
		framesViewer = new APIFramesViewerControl(viewerPanel, this);
		
		// Set up the frames injector composite, which includes the frames
		// list and the send controls.
		injectorPanel = new Composite(sashForm, SWT.NONE);
		gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 0;
		injectorPanel.setLayout(gridLayout);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.minimumHeight = INJECTOR_ERROR_DIALOG_Y;
		// The hint uses minHeightFramesInjector as it is now, before the preferred-height check
		// near the end of this method may raise it.
		gd.heightHint = minHeightFramesInjector;
		injectorPanel.setLayoutData(gd);
		injectorPanel.setBackgroundMode(SWT.INHERIT_FORCE);
		injectorPanel.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		// Any resize of the lower pane goes through updateSashes, which restores both panes'
		// minimum heights.
		injectorPanel.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				updateSashes();
			}
		});
		// The injector pane is a two-column grid: the left box holds the header and the frames
		// table, and the right box holds the send controls.
		Composite leftBox = new Composite(injectorPanel, SWT.NONE);
		GridLayout leftLayout = new GridLayout(1, false);
		leftLayout.marginHeight = 0;
		leftLayout.marginWidth = 0;
		leftLayout.verticalSpacing = 0;
		leftBox.setLayout(leftLayout);
		leftBox.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		leftBox.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		leftBox.setBackgroundMode(SWT.INHERIT_FORCE);
		Composite leftHeader = new Composite(leftBox, SWT.NONE);
		GridLayout gl_frames = new GridLayout(2, false);
		gl_frames.marginHeight = 0;
		gl_frames.marginWidth = 0;
		gl_frames.marginRight = 32;
		leftHeader.setLayout(gl_frames);
		leftHeader.setLayoutData(new GridData(GridData.FILL, SWT.FILL, true, false));
		leftHeader.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		leftHeader.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// Create the label of the Frames container.
		Label framesLabel = new Label(leftHeader, SWT.NONE);
		framesLabel.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		framesLabel.setText("Send frames");
		framesLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		framesLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		
		// Create the tool bar of the Frames container.
		ToolBar containerToolBar = new ToolBar(leftHeader, SWT.FLAT);
		containerToolBar.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
		loadItem = new ToolItem(containerToolBar, SWT.FLAT);
		loadItem.setToolTipText("Load frames list");
		loadItem.setImage(ImagesPalette.OBJ_24_LOAD.getImage());
		loadItem.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				loadFramesList();
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});
		
		saveItem = new ToolItem(containerToolBar, SWT.FLAT);
		saveItem.setToolTipText("Save frames list");
		saveItem.setImage(ImagesPalette.OBJ_24_SAVE.getImage());
		saveItem.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent se) {
				saveFramesList();
			}

			public void widgetDefaultSelected(SelectionEvent se) {}
		});

		// Starts disabled. updateButtons enables it once the table has rows.
		removeAllItem = new ToolItem(containerToolBar, 0);
		removeAllItem.setToolTipText("Remove all frames from the list");
		removeAllItem.setImage(ImagesPalette.OBJ_24_DELETE_INVERTED.getImage());
		removeAllItem.setEnabled(false);
		removeAllItem.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				removeAllFrames();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				
			}
		});
		
		// Create and configure the frames container.
		final Composite framesPanel = new Composite(leftBox, SWT.NONE);
		GridLayout gridLayout2 = new GridLayout(2, false);
		gridLayout2.marginHeight = 0;
		gridLayout2.marginWidth = 0;
		gridLayout2.horizontalSpacing = 0;
		framesPanel.setLayout(gridLayout2);
		framesPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		framesPanel.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		framesPanel.setBackgroundMode(SWT.INHERIT_FORCE);
		// SWT.SINGLE means at most one row is selected, so the first element of the selection is
		// the whole selection in getSelectedFrame.
		tableViewer = new TableViewer(framesPanel, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.SINGLE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableViewer.getTable().setLayoutData(gridData);
		// The array content provider reads the frames list directly, so every change to the list
		// is followed by refresh or setInput.
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		tableViewer.setLabelProvider(new SendFramesLabelProvider());
		tableViewer.getTable().setFont(FontsPalette.FONT_STANDARD.getFont());

		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				editSelectedFrame();
			}
		});

		// Only a non-empty selection triggers an update; a selection cleared by the viewer leaves
		// the buttons as they were.
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(final SelectionChangedEvent event) {
				if (getSelectedFrame() != null)
					updateButtons(); //update.
			}
		});

		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLinesVisible(false);
		tableViewer.getTable().setBackground(ColorsPalette.COLOR_WHITE.getColor());
		MenuManager mgr = new MenuManager();
		// Context-menu action that builds a new list entry from the selected frame's name and
		// packet and appends it at the end of the list, whatever the selected row is.
		Action dup = new Action("Duplicate", PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_TOOL_COPY")) {
			public void run() {
				FramesListFrame selectedFrame = getSelectedFrame();
				if (selectedFrame == null)
					return;
				frames.add(new FramesListFrame(selectedFrame.getName(), selectedFrame.getXBeePacket()));
				tableViewer.refresh();
				updateButtons();
			};
		};
		mgr.add(dup);
		mgr.add(new Separator("additions"));
		tableViewer.getTable().setMenu(mgr.createContextMenu(tableViewer.getTable()));
		// Create the frames list table columns.
		new TableColumn(tableViewer.getTable(), SWT.CENTER);
		TableColumn column2 = new TableColumn(tableViewer.getTable(), SWT.LEFT);
		column2.setText("Name");
		TableColumn column3 = new TableColumn(tableViewer.getTable(), SWT.LEFT);
		column3.setText("Type");
		final AutoResizeTableLayout layout = new AutoResizeTableLayout(tableViewer.getTable());
		layout.addColumnData(new ColumnWeightData(10, 10, false));
		layout.addColumnData(new ColumnWeightData(30, 15, false));
		layout.addColumnData(new ColumnWeightData(60, 35, false));

		// Binds the viewer to the list instance held in frames at this point.
		tableViewer.setInput(frames);
		
		// Tool bars that contain the add, edit, remove and move up, down buttons.
		Composite framesToolBarPanel = new Composite(framesPanel, SWT.NONE);
		gridLayout2 = new GridLayout(1, false);
		gridLayout2.marginHeight = 0;
		gridLayout2.marginWidth = 0;
		gridLayout2.verticalSpacing = 0;
		framesToolBarPanel.setLayout(gridLayout2);
		framesToolBarPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		ToolBar upDownToolBar = new ToolBar(framesToolBarPanel, SWT.FLAT | SWT.VERTICAL);
		addItem = new ToolItem(upDownToolBar, 0);
		addItem.setToolTipText("Add new frame to the list");
		addItem.setImage(ImagesPalette.OBJ_24_ADD.getImage());
		addItem.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				addFrame();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				
			}
		});
		
		editItem = new ToolItem(upDownToolBar, 0); //edit.
		editItem.setToolTipText("Edit selected frame");
		editItem.setImage(ImagesPalette.OBJ_24_EDIT.getImage());
		editItem.setEnabled(false);
		editItem.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
			@Override
			public void widgetSelected(SelectionEvent event) {
				editSelectedFrame();
			}
		});
		
		removeItem = new ToolItem(upDownToolBar, 0);
		removeItem.setToolTipText("Remove selected frame from the list");
		removeItem.setImage(ImagesPalette.OBJ_24_REMOVE.getImage());
		removeItem.setEnabled(false);
		removeItem.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				removeSelectedFrame();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				
			}
		});
		
		// Spacer between the tool bars.
		Label directions = new Label(framesToolBarPanel, SWT.NONE);
		GridData gd2 = new GridData(SWT.FILL, SWT.FILL, false, false);
		gd2.heightHint = 16;
		directions.setLayoutData(gd2);
		
		upDownToolBar = new ToolBar(framesToolBarPanel, SWT.FLAT | SWT.VERTICAL);
		upItem = new ToolItem(upDownToolBar, 0);
		upItem.setToolTipText("Move selected frame up");
		upItem.setImage(ImagesPalette.OBJ_24_UP.getImage());
		upItem.setEnabled(false);
		upItem.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				
			}

			@Override
			public void widgetSelected(SelectionEvent event) {
				moveFrameUp();
			}
			
		});
		downItem = new ToolItem(upDownToolBar, 0);
		downItem.setToolTipText("Move selected frame down");
		downItem.setImage(ImagesPalette.OBJ_24_DOWN.getImage());
		downItem.setEnabled(false);
		downItem.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				
			}

			@Override
			public void widgetSelected(SelectionEvent event) {
				moveFrameDown();
			}
			
		});
		
		// Right side container.
		final Composite rightBox = new Composite(injectorPanel, SWT.NONE);
		GridLayout rightLayout = new GridLayout(1, false);
		rightLayout.marginHeight = 0;
		rightLayout.marginWidth = 0;
		rightBox.setLayout(rightLayout);
		GridData buttonGd = new GridData(SWT.FILL, SWT.FILL, false, true);
		buttonGd.minimumWidth = 250;
		rightBox.setLayoutData(buttonGd);
		rightBox.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		rightBox.setBackgroundMode(SWT.INHERIT_FORCE);
		
		final Label sendSingleLabel = new Label(rightBox, SWT.NONE);
		GridData labelGd = new GridData(SWT.FILL, SWT.FILL, true, false);
		labelGd.verticalIndent = 6;
		sendSingleLabel.setLayoutData(labelGd);
		sendSingleLabel.setText("Send a single frame");
		sendSingleLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		sendSingleLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		sendSingleLabel.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());

		Composite sendSinglePanel = new Composite(rightBox, SWT.NONE);
		GridLayout gl_sendSinglePanel = new GridLayout(1, false);
		gl_sendSinglePanel.marginHeight = 7;
		gl_sendSinglePanel.marginWidth = 10;
		sendSinglePanel.setLayout(gl_sendSinglePanel);
		GridData gd_sendSinglePanel = new GridData(GridData.FILL, SWT.FILL, false, false);
		gd_sendSinglePanel.minimumWidth = 300;
		sendSinglePanel.setLayoutData(gd_sendSinglePanel);
		sendSinglePanel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		sendSinglePanel.setBackgroundMode(SWT.INHERIT_FORCE);
		
		sendButton = new Button(sendSinglePanel, SWT.PUSH);
		GridData gd_sendButton = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
		gd_sendButton.heightHint = 38;
		sendButton.setLayoutData(gd_sendButton);
		sendButton.setAlignment(SWT.LEFT);
		sendButton.setImage(ImagesPalette.OBJ_24_PLAY.getImage());
		sendButton.setText("Send selected frame");
		sendButton.setToolTipText("Send selected frame");
		sendButton.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		sendButton.setEnabled(false);
		sendButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		sendButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				sendSelectedFrame();
			}
		});
		
		final Label sendSequenceLabel = new Label(rightBox, SWT.NONE);
		GridData labelGd2 = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		labelGd2.verticalIndent = 6;
		sendSequenceLabel.setLayoutData(labelGd2);
		sendSequenceLabel.setText("Send sequence");
		sendSequenceLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		sendSequenceLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		sendSequenceLabel.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());

		Composite sendAllPanel = new Composite(rightBox, SWT.NONE);
		GridLayout gl_sendAllPanel = new GridLayout(2, false);
		gl_sendAllPanel.marginHeight = 10;
		gl_sendAllPanel.marginWidth = 10;
		sendAllPanel.setLayout(gl_sendAllPanel);
		GridData gd_sendAllPanel = new GridData(GridData.FILL, SWT.FILL, false, false);
		gd_sendAllPanel.minimumWidth = 300;
		gd_sendAllPanel.verticalIndent = 5;
		sendAllPanel.setLayoutData(gd_sendAllPanel);
		sendAllPanel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		sendAllPanel.setBackgroundMode(SWT.INHERIT_FORCE);
		
		Label intervalLabel = new Label(sendAllPanel, SWT.NONE);
		intervalLabel.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false));
		intervalLabel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		intervalLabel.setText("Transmit interval (ms): ");
		intervalLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Interval range is 0 to 60000 ms, and the five-character text limit is enough for the
		// maximum.
		intervalSpinner = new Spinner(sendAllPanel, SWT.NONE);
		GridData gd_intervalText = new GridData(GridData.FILL, SWT.CENTER, true, false);
		gd_intervalText.widthHint = 55;
		intervalSpinner.setLayoutData(gd_intervalText);
		intervalSpinner.setMaximum(60000);
		intervalSpinner.setMinimum(0);
		intervalSpinner.setSelection(500);
		intervalSpinner.setIncrement(1);
		intervalSpinner.setTextLimit(5);        
		intervalSpinner.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		intervalSpinner.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Copies the spinner value into transmitInterval on every change, so startSequence reads
		// the field instead of the widget.
		intervalSpinner.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Get the transmit interval.
				transmitInterval = intervalSpinner.getSelection();
			}
		});
		Composite sendAllControls = new Composite(sendAllPanel, SWT.NONE);
		GridLayout sendAllLayoutControls = new GridLayout(2, false);
		sendAllLayoutControls.marginHeight = 0;
		sendAllLayoutControls.marginWidth = 0;
		sendAllControls.setLayout(sendAllLayoutControls);
		GridData gd_sendAllControls = new GridData(GridData.FILL, SWT.FILL, true, true, 2, 1);
		gd_sendAllControls.horizontalIndent = 10;
		sendAllControls.setLayoutData(gd_sendAllControls);
		sendAllControls.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		sendAllControls.setBackgroundMode(SWT.INHERIT_FORCE);
		// repeatCheck and loopCheck are radio buttons in the same composite, so SWT keeps them
		// mutually exclusive and sends a selection event both to the newly selected button and to
		// the deselected one.
		repeatCheck = new Button(sendAllControls, SWT.RADIO | SWT.RIGHT);
		GridData gd_repeatCheck = new GridData(GridData.FILL, SWT.FILL, false, false, 1, 1);
		repeatCheck.setLayoutData(gd_repeatCheck);
		repeatCheck.setText("Repeat times");
		repeatCheck.setSelection(true);
		repeatCheck.setFont(FontsPalette.FONT_STANDARD.getFont());
		repeatCheck.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				
			}
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Because the deselected radio also gets an event, choosing Loop infinitely
				// reaches this listener with repeatCheck unselected and disables the text.
				repeatText.setEnabled(repeatCheck.getSelection());
			}
		});
		
		repeatText = new Text(sendAllControls, SWT.BORDER);
		GridData gd_repeatText = new GridData(GridData.FILL, SWT.FILL, true, false, 1, 1);
		gd_repeatText.widthHint = 30;
		repeatText.setLayoutData(gd_repeatText);
		repeatText.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		repeatText.setText("1");
		repeatText.setTextLimit(4);
		repeatText.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Reparses on every edit. For example, going from "12" to "12a" fails to parse and keeps
		// repeatTimes at 12, and the four-character limit caps plain digits at 9999.
		repeatText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Get the repeat times.
				try {
					repeatTimes = Integer.parseInt(repeatText.getText());
				} catch (NumberFormatException nfe) {
					
				}
			}
		});
		// This listener is the only place besides loadFramesList that sets loop. Picking
		// repeatCheck deselects this button, and that deselection event sets loop back to false.
		loopCheck = new Button(sendAllControls, SWT.RADIO);
		GridData gd_loopCheck = new GridData(GridData.FILL, SWT.FILL, false, false, 2, 1);
		loopCheck.setLayoutData(gd_loopCheck);
		loopCheck.setText(" Loop infinitely");
		loopCheck.setFont(FontsPalette.FONT_STANDARD.getFont());
		loopCheck.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				
			}
			@Override
			public void widgetSelected(SelectionEvent event) {
				loop = loopCheck.getSelection();
			}
		});
		
		// The button's action depends on sendingData: it starts a sequence when none runs and
		// stops it otherwise.
		startButton = new Button(sendAllPanel, SWT.PUSH);
		GridData gd_startButton = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1);
		gd_startButton.widthHint = 185;
		gd_startButton.heightHint = 38;
		gd_startButton.verticalIndent = 3;
		startButton.setLayoutData(gd_startButton);
		startButton.setAlignment(SWT.LEFT);
		startButton.setImage(ImagesPalette.OBJ_24_PLAY.getImage());
		startButton.setText("Start sequence");
		startButton.setToolTipText("Start sending frames");
		startButton.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		startButton.setEnabled(false);
		startButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		startButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// sendingData is the base-class flag set in startSequence and cleared in
				// finishedPeriodicDataWrite.
				if (!sendingData)
					startSequence();
				else
					stopSequence();
			}
		});
		// Uses the pane's preferred height as its minimum when that exceeds 270. For example, a
		// preferred height of 310 makes minHeightFramesInjector 310.
		if (INJECTOR_ERROR_DIALOG_Y < injectorPanel.computeSize(SWT.DEFAULT, SWT.DEFAULT).y)
			minHeightFramesInjector = injectorPanel.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		
		// Applies the initial enablement: the list is empty, so the list actions, send and start
		// stay disabled.
		updateButtons(); //frames update.
		
		sashForm.setWeights(new int[] { SASH_WEIGHT_EXPLORER, SASH_WEIGHT_PRODUCER });
		consoleHolder.setContent(sashForm);
		// Minimum scroll height is the two pane minimums plus the sash. For example, 270 + 200 + 5
		// = 475 px when the injector minimum stays at 270.
		consoleHolder.setMinHeight(minHeightFramesInjector + MIN_HEIGHT_PROJECT_EXPLORER + SASH_WIDTH);
		consoleHolder.setMinWidth(500);
	}
	
	/**
	 * Returns the selected {@code FramesListFrame} object from the table or
	 * {@code null} if there is no existing selection or valid selected.
	 *
	 * @return The selected {@code FramesListFrame}, {@code null} if there is no
	 *         selection or if no valid selection.
	 */
	final FramesListFrame getSelectedFrame() {
		// Check if there is any selected item.
		if ((IStructuredSelection) tableViewer.getSelection() != null && ((IStructuredSelection) tableViewer.getSelection()).getFirstElement() != null)
			return (FramesListFrame) ((IStructuredSelection) tableViewer.getSelection()).getFirstElement();
		// Reached when the viewer has no selection or the selection has no first element.
		return null;
	}
	
	/** 
	 * Updates the state of the buttons depending on the selection, the frames
	 * in the list and whether a sequence is being sent.
	 */
	final void updateButtons() {
		// Check if sending.
		if (sendingData == true) { 
			// While a sequence runs, this keeps the disabled state set by startSequence until
			// finishedPeriodicDataWrite clears sendingData and calls this again.
			return;
		}
		// Enables everything first; the checks below then turn off what the connection, list size,
		// selection and row position rule out.
		addItem.setEnabled(true);
		removeItem.setEnabled(true);
		removeAllItem.setEnabled(true);
		upItem.setEnabled(true);
		editItem.setEnabled(true);
		downItem.setEnabled(true);
		loadItem.setEnabled(true);
		saveItem.setEnabled(true);
		// Sending a single frame and starting a sequence both need an open connection and a
		// selected row.
		if (isConnected() && getSelectedFrame() != null) {
			startButton.setEnabled(true);
			sendButton.setEnabled(true);
		} else {
			startButton.setEnabled(false);
            sendButton.setEnabled(false);
		}
		// With no rows, only add and load remain usable.
		if (tableViewer.getTable().getItemCount() == 0) {
			removeItem.setEnabled(false);
			removeAllItem.setEnabled(false);
			upItem.setEnabled(false);
			editItem.setEnabled(false);
			downItem.setEnabled(false);
			saveItem.setEnabled(false);
			sendButton.setEnabled(false);
			startButton.setEnabled(false);
			return; //empty, nothing selected.
		}
		// Rows exist but none is selected. Start and send are already off from the connection and
		// selection check above, and remove all and add stay available.
		if (getSelectedFrame() == null) {
			addItem.setEnabled(true);
			removeItem.setEnabled(false);
			removeAllItem.setEnabled(true);
			upItem.setEnabled(false);
			editItem.setEnabled(false);
			downItem.setEnabled(false);
			sendButton.setEnabled(false);
			return; //nothing selected.
		}

		// Get count.
		int count = tableViewer.getTable().getItemCount();
		// Check boundaries.
		int indexOol = tableViewer.getTable().indexOf(tableViewer.getTable().getSelection()[0]); //get index.
		// For example, with three rows, index 0 disables only up and index 2 disables only down. A
		// single row disables both.
		if (indexOol == 0) {
			upItem.setEnabled(false);
			if (count == 1)
				downItem.setEnabled(false);
		}
		if (indexOol == count-1) {
			downItem.setEnabled(false);
			if (count == 1)
				upItem.setEnabled(false);
		}
	}
	
	@Override
	public boolean configureSashes() {
		// getSash finds the sash widget of the sash form. If none is found, the method returns
		// false and nothing is configured.
		this.sash = getSash(this.sashForm);
		if (sash != null) {
			sash.setBackground(parent.getBackground());
			sash.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					/* Do nothing. */
				}
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					final int sizeY = sashForm.getBounds().height;
					// Clamps the dragged y between the viewer minimum and the height that still
					// leaves room for the injector and the sash. For example, with a 700 px form
					// and a 270 px injector minimum, y stays within 200 to 425.
					e.y = Math.min(Math.max(e.y, MIN_HEIGHT_PROJECT_EXPLORER), sizeY - minHeightFramesInjector - SASH_WIDTH);
				}
			});
			// The viewer's own sashes are configured only after this form's sash was found.
			framesViewer.configureSashes();
			return true;
		}
		return false;
	}
	
	@Override
	protected void updateSashes(){
		// Nothing to adjust until configureSashes has found the sash.
		if(sash==null)return;
		final int h = sashForm.getBounds().height;
		final int h1 = viewerPanel.getBounds().height;
		final int h2 = injectorPanel.getBounds().height;
		
		// Only acts when a pane is below its minimum. The viewer is checked first, so if both are
		// too small, the viewer gets its minimum and the injector the rest.
		if(h1<MIN_HEIGHT_PROJECT_EXPLORER || h2<minHeightFramesInjector){
			int height1;
			int height2;
			if(h1<MIN_HEIGHT_PROJECT_EXPLORER){
				height1 = MIN_HEIGHT_PROJECT_EXPLORER;
				// For example, h = 600 and h1 = 150 gives the viewer 200 and the injector 600 -
				// 200 - 5 = 395.
				height2 = h - MIN_HEIGHT_PROJECT_EXPLORER - SASH_WIDTH;
			}
			else{
				height2= minHeightFramesInjector;
				height1= h - minHeightFramesInjector - SASH_WIDTH;
			}
			this.viewerPanel.setBounds(viewerPanel.getBounds().x, viewerPanel.getBounds().y, viewerPanel.getBounds().width, height1);
			// The sash and the injector are placed directly below the new viewer height, so the
			// three bounds stay contiguous.
			this.sash.setBounds(sash.getBounds().x, height1, sash.getBounds().width, SASH_WIDTH);
			this.injectorPanel.setBounds(injectorPanel.getBounds().x, height1+SASH_WIDTH, injectorPanel.getBounds().width, height2);
		}
		// The viewer's inner sashes are always updated, whether or not the outer panes moved.
		this.framesViewer.updateSashes();
	}	
	
	@Override
	public void finishedPeriodicDataWrite() {
		// Cleared before the UI update so that the updateButtons call inside the runnable does not
		// return early.
		sendingData = false;
		// syncExec runs the widget updates on the display thread and blocks the calling thread
		// until they finish.
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
			
				startButton.setText("Start sequence");
				startButton.setImage(ImagesPalette.OBJ_24_PLAY.getImage());
				startButton.setToolTipText("Start sending frames");
				intervalSpinner.setEnabled(true);
				repeatCheck.setEnabled(true);
				loopCheck.setEnabled(true);
				// The repeat field is enabled again only if repeat mode is still selected.
				repeatText.setEnabled(repeatCheck.getSelection());
				updateButtons(); //Update.
			}
		});
	}	
	
	@Override
	public void connect() {
		super.connect();
		// If the base connect did not leave the device connected, no listeners or refresh thread
		// are set up.
		if (!isConnected())
			return;
		// The viewer receives both incoming and outgoing packets from the device.
		xbeeDevice.addPacketReceiveListener(this.framesViewer);
		xbeeDevice.addPacketSendListener(this.framesViewer);
		// The listeners only store the frames; this thread shows them (table rows and Tx/Rx
		// counters) every 100 ms while the console is connected, as the AT console's polling
		// thread does for its viewer.
		dataThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop ends by itself once the device disconnects or the viewer is disposed.
				while (isConnected() && !framesViewer.isDisposed()) {
					try {
						// syncExec keeps each refresh on the display thread and waits for it
						// before the next sleep.
						framesViewer.getDisplay().syncExec(new Runnable() {
							@Override
							public void run() {
								if (!framesViewer.isDisposed())
									framesViewer.refreshTable();
							}
						});
					} catch (SWTException e) {
						// The view was disposed between the check and the call.
						break;
					}
					try {
						// The 100 ms sleep sets the refresh rate; an interrupt from disconnect
						// lands here and ends the thread.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		});
		dataThread.start();
		// Refreshes the buttons now that isConnected may have changed, which can enable start and
		// send.
		updateButtons();
	}
	
	@Override
	public void disconnect() {
		// Disconnecting an already closed console does nothing.
		if (!isConnected())
			return;
		// The finally block interrupts the refresh thread even when the base disconnect throws.
		try {
			super.disconnect();
		} finally {
			if (dataThread != null && dataThread.isAlive())
				dataThread.interrupt();
		}
		xbeeDevice.removePacketReceiveListener(this.framesViewer);
		xbeeDevice.removePacketSendListener(this.framesViewer);
		// Send and start are disabled again now that the connection is closed.
		updateButtons();
	}
	
	/**
	 * Enables the send button only when the write is done and no sequence is running. For example,
	 * a done write during a sequence keeps it disabled.
	 */
	@Override
	public void packetWritten(boolean done) {
        // Check if done.
        if (done == true && !sendingData == true) // Show option to send data.
            sendButton.setEnabled(true);
        else // Disable while waiting answer.
            sendButton.setEnabled(false);
    }
	
	/**
	 * The API console adds nothing to the header or the tool bar.
	 */
	@Override
	final void addConsoleHeader(Composite rightContainer) { }
	@Override
	final void addToolBarExtras(ToolBar toolBar) { }
	@Override
	final boolean supportsDetach() {
		return true;
	}
	@Override
	final ConsoleStatusControl createStatusControl(Composite rightHeader) {
		// The cast assumes the device's interface is an AbstractXBeeSerialPort; any other
		// interface type makes the cast throw ClassCastException.
		return new ConsoleStatusControl(rightHeader, (AbstractXBeeSerialPort) xbeeDevice.getXBeeInterface());
	}
	@Override
    final void openConnection() {
		// A console without a device cannot open a connection.
		if (xbeeDevice == null)
			throw new XBeeException(XBeeException.GENERIC_ERROR, "There is not any radio module associated to the console.");
		// Connects through the shared connections manager with the label "Console for" plus the
		// device address; closeConnection passes the same label text.
		XBeeAddon.getXBeeConnectionsManager().connectDevice(xbeeDevice, NLS.bind("Console for {0}", xbeeDevice != null ? xbeeDevice.getAddressString(): "null"));
    }
	@Override
	final void closeConnection() {
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, NLS.bind("Console for {0}", xbeeDevice != null ? xbeeDevice.getAddressString() : "null"),false);
	}
	
	/**
	 * Loads a frames list and its send options from an XML file selected by
	 * the user.
	 */
	private void loadFramesList() {
		// loadedFrames stays null unless parsing succeeds, which the checks below rely on.
		ArrayList loadedFrames = null;
		HashMap sendOptions = new HashMap();
		FileDialog dialog = new FileDialog(XctungPlugin.getStandardDisplay().getActiveShell());
		dialog.setText("Select the frames list file to load.");
		dialog.setFilterExtensions(new String[] {"*.xml"});
		String selectedFile = dialog.open();
		// A cancelled dialog returns null and leaves everything unchanged.
		if (selectedFile == null)
			return;
		String errorMessage = null;
		try {
			// The extension test is case-insensitive because the user can type any name in the
			// dialog.
			if (selectedFile.toLowerCase().endsWith(".xml")) {
				// Frames and send options are both read from the same file, one after the other.
				loadedFrames = XMLFramesPacketsParser.parseFramesList(selectedFile);
				sendOptions = XMLFramesPacketsParser.parseSendOptions(selectedFile);
			} else
				errorMessage = "The specified file is not a frames list file.";
		} catch (ParsingException e) {
			errorMessage = "Could not load the specified frames list file > " + e.getMessage();
		}
		// A null list with no exception is still reported as a parse error.
		if (loadedFrames == null && errorMessage == null)
			errorMessage = "Could not load the specified frames list file > Error parsing the file.";
		// On any error the current list and options are kept as they were.
		if (errorMessage != null) {
			XctungPlugin.openError("Error loading frames list", errorMessage);
			return;
		}
		// Replaces the list reference, so the viewer needs setInput with the new instance.
		frames = loadedFrames;
		tableViewer.setInput(frames);
		tableViewer.refresh();
		// Selects the last loaded row so updateButtons at the end sees a selection.
		tableViewer.getTable().setSelection(tableViewer.getTable().getItemCount() - 1);
		// Option values are strings. Boolean.parseBoolean yields true only for "true" in any
		// letter case, so any other value selects repeat mode.
		if (sendOptions.get("loop") != null) {
			loop = Boolean.parseBoolean((String) sendOptions.get("loop"));
			loopCheck.setSelection(loop);
			// Programmatic setSelection sends no selection events, so loop is set directly and the
			// radios and the repeat field are synced here by hand.
			repeatCheck.setSelection(!loop);
			repeatText.setEnabled(!loop);
		}
		if (sendOptions.get("repeat_times") != null) {
			try {
				repeatTimes = Integer.parseInt((String) sendOptions.get("repeat_times"));
				// Setting the text also fires the modify listener, which parses the same value
				// again.
				repeatText.setText(String.valueOf(repeatTimes));
			} catch (NumberFormatException e) {
				
			}
		}
		if (sendOptions.get("repeat_period") != null) {
			try {
				// For example, a stored 90000 becomes 60000 and -5 becomes 0, so the field matches
				// what the spinner can show.
				transmitInterval = Integer.parseInt((String) sendOptions.get("repeat_period"));
				// Keep the interval inside the spinner limits.
				if (transmitInterval > 60000)
					transmitInterval = 60000;
				else if (transmitInterval < 0)
					transmitInterval = 0;
				intervalSpinner.setSelection(transmitInterval);
			} catch (NumberFormatException e) {
				
			}
		}
		updateButtons();
	}
	
	/**
	 * Saves the frames list and its send options to an XML file selected by
	 * the user.
	 */
	private void saveFramesList() {
		// SWT.SAVE with overwrite enabled asks before replacing an existing file.
		FileDialog dialog = new FileDialog(XctungPlugin.getStandardDisplay().getActiveShell(), SWT.SAVE);
		dialog.setOverwrite(true);
		dialog.setText("Select the destination frames list file.");
		dialog.setFilterExtensions(new String[] {"*.xml"});
		dialog.setFileName("frames_list.xml");
		String selectedFile = dialog.open();
		if (selectedFile == null)
			return;
		// The empty-list check runs after the file choice, and nothing is written.
		if (frames.size() == 0) {
			XctungPlugin.openError("Error saving frames list", "The list of frames is empty.");
			return;
		}
		try {
			// Writes the frames together with the current loop flag, repeat count and interval,
			// which loadFramesList later reads back.
			XMLFramesPacketsWriter.writeXMLFramesList(frames, loop, repeatTimes, transmitInterval, new File(selectedFile));
		} catch (IOException e) {
			XctungPlugin.openError("Error saving frames list", "Could not save the list of frames > " + e.getMessage());
		}
	}
	
	/**
	 * Removes all the frames from the list after asking the user.
	 */
	private void removeAllFrames() {
		// Clears the list only after the user confirms, and the name index starts again from 0.
		if (XctungPlugin.openQuestion("Remove frames?", "Are you sure you want to remove all the frames from the list?")) {
			frames.clear(); //delete all.
			tableViewer.refresh(); //refresh it.
			nextIndex = 0;
			updateButtons(); //update buttons.
		}
	}
	
	/**
	 * Returns the names of all the frames in the list.
	 */
	private String[] getFrameNames() {
		// Names are in list order and are given to AddFrameDialog for both adding and editing.
		String[] names = new String[frames.size()];
		for (int i = 0; i < frames.size(); i++)
			names[i] = ((FramesListFrame) frames.get(i)).getName();
		return names;
	}
	
	/**
	 * Opens the frame dialog to edit the selected frame.
	 */
	private void editSelectedFrame() {
		FramesListFrame selectedFrame = getSelectedFrame();
		if (selectedFrame == null)
			return;
		String[] names = getFrameNames();
		// Falls back to a new Shell when this control has none.
		AddFrameDialog dialog = new AddFrameDialog(getShell() == null ? new Shell() : getShell(), selectedFrame, names, xbeeDevice, nextIndex);
		// On OK the selected frame object is updated in place, so its position in the list does
		// not change.
		if (dialog.open() == Window.OK) {
			selectedFrame.setName(dialog.getFrameName());
			selectedFrame.setXBeePacket(dialog.getXBeePacket());
			tableViewer.refresh();
			updateButtons();
		}
	}
	
	/**
	 * Opens the frame dialog to add a new frame to the list.
	 */
	private void addFrame() {
		String[] names = getFrameNames();
		AddFrameDialog dialog = new AddFrameDialog(getShell() == null ? new Shell() : getShell(), null, names, xbeeDevice, nextIndex);
		if (dialog.open() == Window.OK) {
			// The dialog decides whether the name counter advances for the next new frame.
			if (dialog.shouldIncrementNameIndex())
				nextIndex++;
			FramesListFrame nextFrame = new FramesListFrame(dialog.getFrameName(), dialog.getXBeePacket());
			frames.add(nextFrame);
			tableViewer.setInput(frames);
			tableViewer.refresh();
			// Table.setSelection sends no selection event, so updateButtons is called explicitly
			// afterwards.
			tableViewer.getTable().setSelection(tableViewer.getTable().getItemCount() - 1);
			updateButtons();
		}
	}
	
	/**
	 * Removes the selected frame from the list.
	 */
	private void removeSelectedFrame() {
		if (getSelectedFrame() != null) {
			// ArrayList.remove(Object) removes the first element equal to the selected frame.
			frames.remove(getSelectedFrame());
			tableViewer.refresh(); //reload.
			if (tableViewer.getTable().getItemCount() == 0)
				nextIndex = 0;
			updateButtons(); //update buttons.
		}
	}
	
	/**
	 * Returns the position of the given frame in the list, 0 if not found.
	 */
	private int indexOfFrame(FramesListFrame frame) {
		// Returns 0 both for the first position and when no element is equal, so moveFrameUp
		// treats an unmatched frame as already at the top.
		int index = 0;
		for (int i = 0; i < frames.size(); i++) {
			if (((FramesListFrame) frames.get(i)).equals(frame)) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Moves the selected frame one position up in the list.
	 */
	private void moveFrameUp() {
		FramesListFrame selectedFrame = getSelectedFrame();
		if (selectedFrame == null)
			return;
		int index = indexOfFrame(selectedFrame);
		// For example, index 2 removes the frame and inserts it at 1, swapping it with the row
		// above.
		if (index != 0) {
			frames.remove(selectedFrame);
			frames.add(index - 1, selectedFrame);
			tableViewer.refresh(); //update.
			updateButtons();
		}
	}
	
	/**
	 * Moves the selected frame one position down in the list.
	 */
	private void moveFrameDown() {
		FramesListFrame selectedFrame = getSelectedFrame();
		if (selectedFrame == null)
			return;
		int index = indexOfFrame(selectedFrame);
		// For example, in a list of three, index 1 removes the frame, leaving two, then adds it at
		// 2, which is now the end.
		if (index != frames.size() - 1) {
			frames.remove(selectedFrame);
			frames.add(index + 1, selectedFrame);
			tableViewer.refresh(); //update.
			updateButtons();
		}
	}
	
	/**
	 * Sends the selected frame asynchronously.
	 */
	private void sendSelectedFrame() {
		// The button stays disabled during the attempt; each exit path that reaches a send, or
		// fails the device or connection checks, enables it again.
		sendButton.setEnabled(false);
		if (xbeeDevice == null) {
			XctungPlugin.openError("Error sending packet", "There is not any radio module selected, or it has been disposed.");
			sendButton.setEnabled(true);
			return;
		}
		if (!isConnected()) {
			XctungPlugin.openError("Error sending packet", "Connection with the device is closed.");
			sendButton.setEnabled(true);
			return;
		}
		if (getSelectedFrame() != null) {
			XBeePacket packet = getSelectedFrame().getXBeePacket();
			if (packet != null) {
				try {
					// Sends without waiting for a response. Packet-written callbacks go through
					// packetWritten, which also sets the send button state.
					xbeeDevice.sendXBeePacketAsync(packet);
				} catch (InvalidModeException e) {
					XctungPlugin.openError("Error sending packet", e.getMessage());
				} catch (XBeeException e) {
					XctungPlugin.openError("Error sending packet", e.getMessage());
				}
			} else
				XctungPlugin.openError("Error sending packet", "Invalid XBee frame.");
			sendButton.setEnabled(true);
			return;
		}
		// Reached only when no frame is selected.
		XctungPlugin.openError("Error sending packet", "There is not any frame selected in the list.");
	}
	
	/**
	 * Builds a task that stops the running sequence when it is executed.
	 */
	private TimerTask createTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				stopSequence();
			}
		};
	}
	
	/**
	 * Stops the periodic sending of the frames sequence.
	 */
	private void stopSequence() {
		// Only asks the writer to stop. The reset of the start button and inputs happens in
		// finishedPeriodicDataWrite.
		if (periodicDataWriter != null)
			periodicDataWriter.stopWriting();
	}
	
	/**
	 * Starts sending all the frames of the list periodically.
	 */
	private void startSequence() {
		ArrayList hexFrames = new ArrayList();
		// Serialises each frame in list order, using the escaped byte form when the device is in
		// API_ESCAPE mode, and converts it to a hex string for the writer.
		for (FramesListFrame frame : (ArrayList<FramesListFrame>) frames) {
			byte[] data = frame.getXBeePacket().generateByteArray();
			if (xbeeDevice.getMode() == XBeeMode.API_ESCAPE)
				data = frame.getXBeePacket().generateByteArrayEscaped();
			hexFrames.add(HexUtils.byteArrayToHexString(data));
		}
		// The writer gets a snapshot of the interval, loop flag and repeat count, plus this
		// control as its listener.
		periodicDataWriter = new PeriodicDataWriter(xbeeDevice, hexFrames, transmitInterval, loop, repeatTimes, this);
		// Set before the writer starts, so updateButtons calls made while it runs return early.
		sendingData = true;
		periodicDataWriter.start();
		startButton.setText("Stop sequence");
		startButton.setImage(ImagesPalette.OBJ_24_STOP.getImage());
		startButton.setToolTipText("Stop sending frames");
		// Locks the list and the sequence inputs so they cannot change while the writer runs; save
		// stays available.
		intervalSpinner.setEnabled(false);
		sendButton.setEnabled(false);
		repeatCheck.setEnabled(false);
		loopCheck.setEnabled(false);
		repeatText.setEnabled(false);
		addItem.setEnabled(false);
		removeItem.setEnabled(false);
		removeAllItem.setEnabled(false);
		upItem.setEnabled(false);
		editItem.setEnabled(false);
		downItem.setEnabled(false);
		loadItem.setEnabled(false);
		saveItem.setEnabled(true);
	}
}
