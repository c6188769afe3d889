/*
 * Displays XBee API frames that are sent and received in a table, next to a packet detail view for
 * the selected row. The send and receive callbacks append frames to a bounded circular list under
 * frameLock, update the counters and pass each frame to the console recorder. They never touch the
 * table. Only refreshTable pushes the list into the table and updates the Rx/Tx labels, then
 * scrolls to the newest frame unless scrolling is locked. Scroll-bar and mouse-wheel listeners
 * track whether the table sits at its top or bottom limit, and tell ScrollLimitsListeners when the
 * user pushes past one. The divider between the log and the details keeps the log at least 200
 * pixels wide and the details at least 100.
 */
package com.pelviza.xctung.ui.consoles;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.listeners.XBeePacketSendListener;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.providers.FramesRxTxLabelProvider;
import com.pelviza.xctung.ui.consoles.dialogs.FramesFilterDialog;
import com.pelviza.xctung.ui.consoles.models.APIConsoleRecorder;
import com.pelviza.xctung.ui.consoles.models.FramesFilter;
import com.pelviza.xctung.ui.consoles.models.FramesFilterConfiguration;
import com.pelviza.xctung.ui.consoles.models.ScrollLimitsListener;
import com.pelviza.xctung.ui.consoles.models.XBeeConsoleFrame;
import com.pelviza.xctung.ui.consoles.utils.CircularArrayList;
import com.pelviza.xctung.ui.packetview.PacketView;
import com.pelviza.xctung.ui.preferences.ConsolesPreferencesManager;
import com.pelviza.xctung.ui.util.AutoResizeTableLayout;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.uicomponents.widgets.RoundedComposite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Registered as both a packet send listener and a packet receive listener, so one frame list, in
 * arrival order, holds both directions.
 */
public class APIFramesViewerControl extends Composite implements XBeePacketReceiveListener, XBeePacketSendListener {

	/**
	 * Sash form holding the frames log and the frame details.
	 */
	SashForm sashForm;
	/**
	 * The single divider of sashForm, found by configureSashes. It stays null until then, and
	 * updateSashes does nothing while it is null.
	 */
	private Sash sash;
	
	/**
	 * Reference to the save, load and lock frames list items toolbar.
	 */
	ToolItem lockItem;
	/**
	 * Created only when a console control is given; otherwise this stays null.
	 */
	private ToolItem loadItem;
	private ToolItem saveItem;
	
	/**
	 * Reference to the filters configuration button on the toolbar.
	 */
	private ToolItem filtersItem;
	
	/**
	 * Reference to the composite that holds the frames log components and 
	 * the composite that holds the details on each packet.
	 */
	private Composite logComposite;
	/**
	 * Its resize listener calls updateSashes, so the minimum pane widths are enforced again after
	 * every resize.
	 */
	private Composite detailsComposite;

	/**
	 * A {@link TableViewer} object for displaying the frames.
	 */
	TableViewer tableViewer;
	
	/**
	 * A {@link PacketView} object for displaying the currently selected frame.
	 */
	PacketView packetView;

	/**
	 * The console control this viewer belongs to. Optional.
	 */
	XBeeAPIConsoleControl consoleControl;
	
	/**
	 * Frames counter. It holds the total number of frames sent and received. 
	 * The counter is reset when the frames list is cleared.
	 */
	long frameCount = 0;
	
	/**
	 * Holds the number of the frame that was last refreshed on the frames table.
	 */
	private long lastRefreshCount = 0;

	/**
	 * Number of sent and received packets for display on 
	 * {@link XBeeAPIConsoleControl}
	 */
	long rxCount = 0, txCount = 0;

	/**
	 * Control if the table is scroll locked
	 */
	boolean scrollLocked = false;
	
	/**
	 * Control if the table is in top/bottom scroll limits.
	 */
	boolean atTopLimit = false,
			atBottomLimit = false;

	/**
	 * Frames collection.
	 */
	CircularArrayList frames = new CircularArrayList(8000);
	
	/** Lock used to synchronize the reception and recording of the frames. */
	Object frameLock = new Object();
	
	/**
	 * Reference to the PreferencesManager instance.
	 */
	private ConsolesPreferencesManager preferences;
	
	/**
	 * Static {@link XBeeMode} (API or API Escaped) used when there is no 
	 * console control.
	 */
	private XBeeMode operatingMode;
	
	/**
	 * Reference to the current frames filters configuration.
	 */
	FramesFilterConfiguration filterConfiguration;
	
	/**
	 * Raw list of ScrollLimitsListener objects. addScrollLimitsListener keeps it free of
	 * duplicates, and the scroll-bar and mouse-wheel listeners iterate it to notify.
	 */
	ArrayList scrollLimitsListeners = new ArrayList();
	
	/**
	 * Constructor. Prepares the control for frames display. This is used for
	 * the case where a standard {@link XBeeDevice} is receiving/sending 
	 * packets.
	 * 
	 * @param parent
	 * @param consoleControl
	 */
	public APIFramesViewerControl(Composite parent, XBeeAPIConsoleControl consoleControl) {
		super(parent, SWT.NONE);
		
		this.consoleControl = consoleControl;
		// The API frame limit is read from these preferences on every packet, so a changed limit
		// applies to the next frame.
		preferences = new ConsolesPreferencesManager(XctungPlugin.getDefault().getPreferenceStore());
		
		// FramesFilterDialog receives this same object, and after OK the applyFilters method wraps
		// it in a fresh FramesFilter.
		filterConfiguration = new FramesFilterConfiguration();
		
		Composite parentCmp = parent;
		Composite cmp = this;

		// Configure the layout
		GridLayout gLayout = new GridLayout(1, false);
		gLayout.marginWidth = 0;
		gLayout.marginHeight = 0;
		cmp.setLayout(gLayout);
		cmp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		// Configure background
		if (parentCmp instanceof RoundedComposite)
			cmp.setBackground(((RoundedComposite)parentCmp).getBackgroundColor());
		else
			cmp.setBackground(parentCmp.getBackground());
		// INHERIT_FORCE makes every child draw over this background, including the one taken from
		// a RoundedComposite parent.
		cmp.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// Create the sashForms that will contain the frames log and 
		// the packet details.
		sashForm = new SashForm(cmp, SWT.HORIZONTAL);
		GridData gData = new GridData(GridData.FILL, GridData.FILL, true, true);
		sashForm.setLayoutData(gData);
		// A 1-pixel sash matches updateSashes, which places the sash at the log width and starts
		// the details one pixel to its right.
		sashForm.setSashWidth(1);
		sashForm.setBackgroundMode(SWT.INHERIT_FORCE);
		
		logComposite = new Composite(sashForm, SWT.NONE);
		gLayout = new GridLayout(2, false);
		gLayout.marginWidth = 0;
		gLayout.marginHeight = 0;
		gLayout.verticalSpacing = 0;
		logComposite.setLayout(gLayout);
		gData = new GridData(GridData.FILL, GridData.FILL, true, true);
		// Same 200-pixel floor that updateSashes and the sash drag listener enforce for the log
		// pane.
		gData.minimumWidth = 200;
		gData.widthHint = 200;
		logComposite.setLayoutData(gData);
		logComposite.setBackground(cmp.getBackground());
		logComposite.setBackgroundMode(SWT.INHERIT_FORCE);

		Label label = new Label(logComposite, SWT.NONE);
		label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		label.setText("Frames log");
		label.setFont(FontsPalette.FONT_10_BOLD.getFont());
		label.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		
		// Create the frames log toolbar
		ToolBar toolBar = new ToolBar(logComposite, SWT.FLAT);
		// Sits in the second column of the two-column grid, beside the "Frames log" label.
		toolBar.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
		
		// Filters.
		filtersItem = new ToolItem(toolBar, SWT.FLAT);
		filtersItem.setToolTipText("Configure filters");
		filtersItem.setImage(ImagesPalette.OBJ_24_FILTERS.getImage());
		filtersItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The device stays null when there is no console control, and the dialog is opened
				// with it anyway.
				XBeeDevice device = null;
				if (consoleControl != null)
					device = consoleControl.getXBeeDevice();
				FramesFilterDialog dlg = new FramesFilterDialog(
						XctungPlugin.getStandardDisplay().getActiveShell(),
						device,
						filterConfiguration);
				// Filters are rebuilt only when the dialog is confirmed; cancelling leaves the
				// table as it was.
				if (dlg.open() == FramesFilterDialog.OK)
					applyFilters();
			}
		});
		
		// Load, save, lock and clear exist only with a console control. Without one, scrollLocked
		// never becomes true, so refreshes always follow the newest frame.
		if (consoleControl != null) {
			// Load
			loadItem = new ToolItem(toolBar, SWT.FLAT);
			loadItem.setToolTipText("Load frames list");
			loadItem.setImage(ImagesPalette.OBJ_24_LOAD.getImage());
			loadItem.addSelectionListener(new SelectionListener() {
				
				public void widgetSelected(SelectionEvent e) {
					// Loading is handed to the plugin's tools manager; this control does not read
					// files itself.
					XctungPlugin.getDefault().getToolsManager().openConsoleSession();
				}
				
				public void widgetDefaultSelected(SelectionEvent e) {}
				
			});
			
			// Save
			saveItem = new ToolItem(toolBar, SWT.FLAT);
			saveItem.setToolTipText("Save frames list");
			saveItem.setImage(ImagesPalette.OBJ_24_SAVE.getImage());
			saveItem.addSelectionListener(new SelectionListener() {
				
				public void widgetSelected(SelectionEvent e) {
					// Check if we have anything to save
					if (consoleControl != null) {
						// nothing to save....
						if (frames.size() == 0) {
							XctungPlugin.openError("Error saving session", "There is not any frame in the session to save.");
							return;
						}
						// The cast assumes the console control always uses an APIConsoleRecorder.
						APIConsoleRecorder consoleRecorder = (APIConsoleRecorder)consoleControl.getConsoleRecorder();
						
						try {
							ArrayList frameList = new ArrayList();
							// The frames are copied under the lock so that packets arriving during
							// the save cannot change what is written. The write itself runs
							// outside the lock.
							synchronized (frameLock) {
								Collections.addAll(frameList, (XBeeConsoleFrame[])frames.toArray(new XBeeConsoleFrame[frames.size()]));
							}
							consoleRecorder.writeConsoleSession(frameList);
						} catch (IOException ioe) {
							XctungPlugin.openError("Error saving session", "Could not save the console session > " + ioe.getMessage());
						}
					}
				}
				
				public void widgetDefaultSelected(SelectionEvent e) {}
			});
			
			// Lock
			lockItem = new ToolItem(toolBar, SWT.FLAT | SWT.CHECK);
			lockItem.setToolTipText("Lock scroll");
			lockItem.setImage(ImagesPalette.OBJ_24_LOCK.getImage());
			lockItem.addSelectionListener(new SelectionListener() {
				
				public void widgetSelected(SelectionEvent e) {
					// The flag, not the check item's own state, drives the toggle, so image,
					// tooltip, selection and flag always change together.
					if (scrollLocked) {
						lockItem.setImage(ImagesPalette.OBJ_24_LOCK.getImage());
						lockItem.setToolTipText("Lock scroll");
						lockItem.setSelection(false);
						scrollLocked = false;
					}
					else {
						lockItem.setImage(ImagesPalette.OBJ_24_UNLOCK.getImage());
						lockItem.setToolTipText("Unlock scroll");
						lockItem.setSelection(true);
						scrollLocked = true;
					}
				}
				
				public void widgetDefaultSelected(SelectionEvent e) {}
			});
			
			// Clear
			ToolItem clearItem = new ToolItem(toolBar, SWT.FLAT);
			clearItem.setToolTipText("Clear frames list");
			clearItem.setImage(ImagesPalette.OBJ_24_DELETE_INVERTED.getImage());
			clearItem.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					if (XctungPlugin.openQuestion("Remove frames?", "Are you sure you want to remove all of the frames from the list?")) {
						// Counters are reset under the lock, so the next frame to arrive gets ID 0
						// and counts as the first Rx or Tx.
						synchronized (frameLock) {
							frames.clear();
							txCount = 0;
							rxCount = 0;
							frameCount = 0;
							consoleControl.setTxValueLabel(Long.toString(txCount));
							consoleControl.setRxValueLabel(Long.toString(rxCount));
						}
						// Refreshed outside the lock; the now-empty list empties the table.
						tableViewer.refresh();
					}
				}
				public void widgetDefaultSelected(SelectionEvent e) {}
			});
			
		}
		
		// Create the frames table
		tableViewer = new TableViewer(logComposite, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER) {
			protected void setSelectionToWidget(ISelection selection, boolean reveal) {
				if (selection.equals(StructuredSelection.EMPTY)) {
					super.setSelectionToWidget(selection, reveal);
				}
			}
		};
		gData = new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1);
		tableViewer.getTable().setLayoutData(gData);
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		tableViewer.setLabelProvider(new FramesRxTxLabelProvider());
		tableViewer.getTable().setFont(FontsPalette.FONT_STANDARD.getFont());

		// Add the selection listener to show the specific info for each frame.
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection structured = (IStructuredSelection)event.getSelection();
				XBeeConsoleFrame frame = (XBeeConsoleFrame)structured.getFirstElement();
				// With no row selected, the detail view is cleared using the current mode. With a
				// row selected, the frame's own stored mode is used, so each frame decodes as it
				// was captured.
				if (event.getSelection() == null || frame == null)
					packetView.show(null, getCurrentMode());
				else
					packetView.show(frame.getXBeePacket(), frame.getMode());
			}
		});
		
		// Add a listener to track when the table reaches its scroll limits.
		tableViewer.getTable().getVerticalBar().addSelectionListener(new SelectionAdapter() {
			// Without listeners the limit flags are not updated either, so they may be stale when
			// the first listener is added.
			public void widgetSelected(SelectionEvent e) {
				// We have no listeners so nothing will happen
				if (scrollLimitsListeners.size() == 0)
					return;
				
				ScrollBar bar = (ScrollBar)e.widget;
				
				// Scroll bar dragged or moved without a specific detail
				if (e.detail == SWT.DRAG || e.detail == 0) {
					// Update scroll limits notifiers
					ScrollBar vBar = tableViewer.getTable().getVerticalBar();
					if (vBar.getSelection() <= vBar.getMinimum()) {
						atTopLimit = true;
						atBottomLimit = false;
					} else if(vBar.getSelection() + vBar.getThumb() >= vBar.getMaximum()) {
						atBottomLimit = true;
						atTopLimit = false;
					} else {
						atTopLimit = false;
						atBottomLimit = false;
					}
					// Redraws the table after the limit flags change.
					tableViewer.getControl().redraw();
				} else {
					// User reached top/bottom of the limit with the keyboard
					if (bar.getSelection() <= bar.getMinimum() &&
							(e.detail == SWT.HOME || e.detail == SWT.ARROW_UP || e.detail == SWT.PAGE_UP)) {
						// At the top, a first keyboard press only sets atTopLimit, and the next
						// press at the top notifies. The flag is then cleared, so notifying again
						// takes two more presses.
						if (atTopLimit) {
							for (Iterator it = scrollLimitsListeners.iterator(); it.hasNext();) {
								((ScrollLimitsListener)it.next()).topScrollLimitReached();
							}
							atTopLimit = false;
							atBottomLimit = true;
						} else {
							atTopLimit = true;
							atBottomLimit = false;
						}
					} else if(bar.getSelection() + bar.getThumb() >= bar.getMaximum() && 
							(e.detail == SWT.END || e.detail == SWT.ARROW_DOWN || e.detail == SWT.PAGE_DOWN)) {
						// Same two-press rule as the top limit, applied to End, Arrow Down and
						// Page Down at the bottom.
						if (atBottomLimit) {
							for (Iterator it = scrollLimitsListeners.iterator(); it.hasNext();) {
								((ScrollLimitsListener)it.next()).bottomScrollLimitReached();
							}
							atBottomLimit = false;
							atTopLimit = true;
						} else {
							atBottomLimit = true;
							atTopLimit = false;
						}
					} else {
						atTopLimit = false;
						atBottomLimit = false;
					}
				}
			}
		});
		
		tableViewer.getTable().addMouseWheelListener(new MouseWheelListener() {

			public void mouseScrolled(MouseEvent e) {
				// A positive wheel count scrolls up. The top listeners fire when already at the
				// top, or at once when the bar's maximum is 1.
				if ((atTopLimit && e.count > 0) || (tableViewer.getTable().getVerticalBar().getMaximum() == 1 && e.count > 0)) {
					for (Iterator it = scrollLimitsListeners.iterator(); it.hasNext();) {
						((ScrollLimitsListener)it.next()).topScrollLimitReached();
					}
				} else if (atBottomLimit && e.count < 0) {
					for (Iterator it = scrollLimitsListeners.iterator(); it.hasNext();) {
						((ScrollLimitsListener)it.next()).bottomScrollLimitReached();
					}
				} else {
					// Update scroll limits notifiers
					ScrollBar vBar = tableViewer.getTable().getVerticalBar();
					if (vBar.getSelection() <= vBar.getMinimum()) {
						atTopLimit = true;
						atBottomLimit = false;
					} else if(vBar.getSelection() + vBar.getThumb() >= vBar.getMaximum()) {
						atBottomLimit = true;
						atTopLimit = false;
					} else {
						atTopLimit = false;
						atBottomLimit = false;
					}
				}
			}
			
		});
			
		
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLinesVisible(false);
		tableViewer.getTable().setBackground(ColorsPalette.COLOR_WHITE.getColor());
		
		// Runs before columns and input exist, so its scrollToLastFrame finds no items and does
		// nothing.
		applyFilters();
		
		// Add a column without header text
		new TableColumn(tableViewer.getTable(), SWT.CENTER);
		
		// Create the frame columns.
		TableColumn idColumn = new TableColumn(tableViewer.getTable(), SWT.LEFT);
		idColumn.setText("ID");
		
		TableColumn timeColumn = new TableColumn(tableViewer.getTable(), SWT.LEFT);
		timeColumn.setText("Time");
		
		TableColumn lengthColumn = new TableColumn(tableViewer.getTable(), SWT.LEFT);
		lengthColumn.setText("Length");
		
		TableColumn payloadColumn = new TableColumn(tableViewer.getTable(), SWT.LEFT);
		payloadColumn.setText("Frame");
		
		// Add an autoResizeLayout to resize the rest of columns.
		AutoResizeTableLayout layout = new AutoResizeTableLayout(tableViewer.getTable());
		// Each entry gives weight, minimum width and not resizable: 6, 9, 20, 10 and 55 for the
		// unheaded column, ID, Time, Length and Frame.
		layout.addColumnData(new ColumnWeightData(6, 10, false));
		layout.addColumnData(new ColumnWeightData(9, 20, false));
		layout.addColumnData(new ColumnWeightData(20, 50, false));
		layout.addColumnData(new ColumnWeightData(10, 20, false));
		layout.addColumnData(new ColumnWeightData(55, 55, false));
		
		// The input is the frames list object itself, so refreshes show its current contents.
		// setFrames has to set the input again when it swaps the list.
		tableViewer.setInput(frames);

		// Create the composite for the packet details, with its header.
		detailsComposite = new Composite(sashForm, SWT.NONE);
		gLayout = new GridLayout(1, false);
		gLayout.marginWidth = 0;
		gLayout.marginHeight = 0;
		gLayout.verticalSpacing = 0;
		detailsComposite.setLayout(gLayout);
		gData = new GridData(GridData.FILL, GridData.FILL, false, true);
		gData.minimumWidth = 100;
		gData.widthHint = 100;
		detailsComposite.setLayoutData(gData);
		detailsComposite.setBackground(cmp.getBackground());
		detailsComposite.addControlListener(new ControlListener() {
			public void controlResized(ControlEvent e) {
				// Re-checks the pane minimums whenever the details pane changes size.
				updateSashes();
			}
			public void controlMoved(ControlEvent e) {}
		});
		
		Composite labelCmp = new Composite(detailsComposite, SWT.NONE);
		gLayout = new GridLayout();
		gLayout.marginHeight = 0;
		gLayout.marginWidth = 0;
		labelCmp.setLayout(gLayout);
		gData = new GridData(GridData.FILL, GridData.FILL, true, false);
		gData.heightHint = 30;
		gData.horizontalIndent = 2;
		labelCmp.setLayoutData(gData);
		
		label = new Label(labelCmp, SWT.NONE);
		label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, true));
		label.setText("Frame details");
		label.setFont(FontsPalette.FONT_10_BOLD.getFont());
		label.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		
		packetView = new PacketView(detailsComposite);
		
		// Initial split of 60 to 40 between log and details, before any minimum width is enforced.
		sashForm.setWeights(new int[] {60, 40});
	}

	final void applyFilters() {
		// Replaces any earlier filter with a single new one built from the current configuration.
		tableViewer.setFilters(new ViewerFilter[] {new FramesFilter(filterConfiguration)});			
		scrollToLastFrame();
	}
	
	/**
	 * Acts only when a pane is below its minimum, and the log's 200-pixel floor is checked first.
	 * For example, with the form 500 wide and the log at 150, the log becomes 200, the sash is at
	 * x=200 and the details get 500 - 200 - 1 = 299.
	 */
	public void updateSashes() {
		if (sash == null)
			return;
		
		int framesLogWidth, capturePanelWidth;
		int min;
		
		int sashWidth = sashForm.getBounds().width;
		
		int framesLogX = logComposite.getBounds().width;
		int captureX = detailsComposite.getBounds().width;
		
		if (framesLogX < 200 || captureX < 100) {
			if (framesLogX < 200) {
				min = 200;
				framesLogWidth = min;
				capturePanelWidth = sashWidth - min - 1;
			} else {
				min = 100;
				framesLogWidth = sashWidth - min - 1;
				capturePanelWidth = min;
				
			}
		
		
			logComposite.setBounds(logComposite.getBounds().x, logComposite.getBounds().y, framesLogWidth, logComposite.getBounds().height);
			sash.setBounds(framesLogWidth, sash.getBounds().y, 1, sash.getBounds().height);
			detailsComposite.setBounds(framesLogWidth + 1, detailsComposite.getBounds().y, capturePanelWidth, detailsComposite.getBounds().height);
		}
	}
	
	/**
	 * Call this once the sash form has created its sash; until then updateSashes is a no-op.
	 */
	public void configureSashes() {
		sash = AbstractXBeeConsoleControl.getSash(sashForm);
		if (sash != null) {
			sash.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
			sash.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					int sashWidth = sashForm.getBounds().width;
					// Clamps the drag position to between 200 and width - 101. With the form 600
					// wide, a drag to 550 lands at 499.
					e.x = Math.min(Math.max(e.x, 200), sashWidth - 100 - 1);
				}
				public void widgetDefaultSelected(SelectionEvent e) {}
			});
		}
	}
	
	/**
	 * The loaded list replaces frames and becomes the viewer input, so incoming packets, saving
	 * and clearing use it. A null list is ignored.
	 */
	public void setFrames(ArrayList frameList) {
		if (frameList == null)
			return;
		
		// The new list is built outside the lock, and only the reference swap is guarded.
		CircularArrayList newFrames = new CircularArrayList(frameList);
		synchronized (frameLock) {
			frames = newFrames;
		}
		// The input is set after the swap so that the table and later packets, saves and clears
		// all use the same list.
		tableViewer.setInput(newFrames);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xbee.listeners.XBeePacketSendListener#packetSent(com.pelviza.xbee.packet.XBeePacket)
	 */
	@Override
	public void packetSent(XBeePacket packet) {
		// instanceof is false only for null here, so this returns early on a null packet.
		if (!(packet instanceof XBeePacket))
			return;
		
		synchronized (frameLock) {
			// The frame takes the current frameCount as its ID before the increment. false marks
			// it as sent, and the mode is captured now.
			XBeeConsoleFrame frame = new XBeeConsoleFrame(packet, frameCount, false, getCurrentMode());
			// Remove the first frame if we reached the limit
			while (frames.size() >= preferences.getConsolesAPILimitPreference())
				frames.remove(0);
			// Oldest frames are dropped until the size is below the limit. With limit 3 and 5
			// frames, three are removed and the new frame brings the size back to 3.
			frames.add(frame);
			frameCount++;
			txCount++;			
			((APIConsoleRecorder)consoleControl.getConsoleRecorder()).frameSentReceived(frame);
		}
		
		// The sent icon is updated outside the lock.
		consoleControl.setIconSent();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xbee.listeners.XBeePacketReceiveListener#packetReceived(com.pelviza.xbee.packet.XBeePacket)
	 */
	@Override
	public void packetReceived(XBeePacket packet) {
		if (!(packet instanceof XBeePacket))
			return;
		
		synchronized (frameLock) {
			// Same as packetSent, except that true marks the frame as received and the rx counter
			// is incremented.
			XBeeConsoleFrame frame = new XBeeConsoleFrame(packet, frameCount, true, getCurrentMode());
			// Remove the first frame if we reached the limit
			while (frames.size() >= preferences.getConsolesAPILimitPreference())
				frames.remove(0);
			frames.add(frame);
			frameCount++;
			rxCount++;
			((APIConsoleRecorder)consoleControl.getConsoleRecorder()).frameSentReceived(frame);
		}

		consoleControl.setIconReceived();
	}

	public void refreshTable() {
		// Redraw is switched off so that the refresh and scroll paint only once.
		tableViewer.getTable().setRedraw(false);
		synchronized (frameLock) {
			// refresh(false, false) adds and removes rows without relabelling existing ones or
			// revealing a selection. The labels are read under the same lock, so they match the
			// list shown.
			tableViewer.refresh(false, false);
			consoleControl.setRxValueLabel(Long.toString(rxCount));
			consoleControl.setTxValueLabel(Long.toString(txCount));
		}
		scrollToLastFrame();
		tableViewer.getTable().setRedraw(true);
		// Recorded after scrolling, so scrollToLastFrame compares against the previous refresh. If
		// frameCount is still 10 on the next refresh, the view stays where the user left it.
		lastRefreshCount = frameCount;
	}

	public void scrollToLastFrame() {
		// Scrolls only when not locked, the table has rows, and frames have arrived since the last
		// refresh.
		if (!scrollLocked
				&& tableViewer.getTable().getItemCount() > 0
				&& frameCount != lastRefreshCount) {
			// Only scroll when frames arrived since the last refresh.
			tableViewer.getTable().showItem(tableViewer.getTable().getItem((tableViewer.getTable().getItemCount() - 1)));
		}
	}

	public void displayFirstFrame() {
		// The empty selection does reach the widget past the override, clearing any row that is
		// highlighted.
		tableViewer.setSelection(StructuredSelection.EMPTY);
		if (tableViewer.getTable().getItemCount() > 0)
			tableViewer.getTable().showItem(tableViewer.getTable().getItem(0));
	}

	public void displayLastFrame() {
		tableViewer.setSelection(StructuredSelection.EMPTY);
		if (tableViewer.getTable().getItemCount() > 0)
			tableViewer.getTable().showItem(tableViewer.getTable().getItem((tableViewer.getTable().getItemCount() - 1)));
	}

	public void setStaticXBeeMode(XBeeMode operatingMode) {
		if (operatingMode == null)
			throw new NullPointerException("Operating mode cannot be null");
		if (operatingMode != XBeeMode.API && operatingMode != XBeeMode.API_ESCAPE)
			throw new IllegalArgumentException("Operating mode must be API or API_ESCAPE");
		// Used only by getCurrentMode when there is no console control.
		this.operatingMode = operatingMode;
	}
	
	final XBeeMode getCurrentMode() {
		if (consoleControl != null) {
			// With a console control, the device's mode is read on every call, so frames record
			// the mode at arrival. Without one, the static mode is returned, which stays null
			// until setStaticXBeeMode is called.
			return consoleControl.getXBeeDevice().getMode();
		}
		return operatingMode;
	}
	
	public void addScrollLimitsListener(ScrollLimitsListener listener) {
		// A listener already present is not added again, so each notification reaches it once.
		if (!scrollLimitsListeners.contains(listener))
			scrollLimitsListeners.add(listener);
	}
	
	public void removeScrollLimitsListener(ScrollLimitsListener listener) {
		// Removing a listener that is not registered does nothing.
		if (scrollLimitsListeners.contains(listener))
			scrollLimitsListeners.remove(listener);
	}

}
