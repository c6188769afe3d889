package com.pelviza.xctung.ui.consoles;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.managers.ConsolesPerspectiveManager;
import com.pelviza.xctung.ui.consoles.models.AbstractConsoleRecorder;
import com.pelviza.xctung.ui.views.XBeeConsoleView;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.customization.ApplicationCustomization;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public abstract class AbstractXBeeConsoleControl extends Composite implements ConsoleAttachedListener, ApplicationCustomization {
	
	// Constants.
	protected static final String TEXT_CONNECTED = "Connected";
	protected static final String TEXT_DISCONNECTED = "Disconnected";
	protected static final String TEXT_CONNECT = "Open";
	protected static final String TEXT_DISCONNECT = "Close";
	protected static final String TEXT_ATTACH = "Attach";
	protected static final String TEXT_DETACH = "Detach";
	protected static final String TEXT_RECORD_START = "Record";
	protected static final String TEXT_RECORD_STOP = "Stop";
	protected static final String TOOLTIP_CONNECT = "Open the serial connection with the radio module";
	protected static final String TOOLTIP_DISCONNECT = "Close the serial connection with the radio module";
	protected static final String TOOLTIP_ATTACH = "Attach view";
	protected static final String TOOLTIP_DETACH = "Detach view";
	protected static final String TOOLTIP_RECORD_START = "Start recording the console session";
	protected static final String TOOLTIP_RECORD_STOP = "Stop recording the console session";
	protected static final String ERROR_TITLE_CONNECT = "Error connecting device";
	protected static final String ERROR_CONNECT = "Error connecting with the device > ";
	protected static final String ERROR_NULL_DEVICE = "There is not any radio module associated to the console.";
	/**
	 * {0} is a MessageFormat placeholder.
	 */
	protected static final String CONSOLE_PROCESS_ID = "Console for {0}";
	protected static final int MIN_HEIGHT_FRAMES_INJECTOR = 270;
	
	// Variables.
	protected Composite parent;
	protected Composite consoleToolbarComposite;

	protected Label txLabel;
	protected Label txValueLabel;
	protected Label rxLabel;
	protected Label rxValueLabel;
	
	protected ToolItem connectItem;
	protected ToolItem recordItem;
	protected ToolItem detachItem;
	
	protected XBeeConsoleView xbeeConsoleView;
	
	protected XBeeDevice xbeeDevice = null;
	
	// Layout variables.
	protected ScrolledComposite consoleHolder;
	protected boolean resizing = false;
	boolean sashesConfigured = false;
	
	// Control variables.
	protected boolean consoleConnected = false;
	protected boolean sendingData = false;
	TimerTask pendingResize;
	Timer resizeTimer = null;
	private TimerTask iconTask;
	private Timer iconTimer = null;
	
	// Objects for operations.
	protected ConsoleStatusControl statusControl;
	protected AbstractConsoleRecorder consoleRecorder;
	
	protected ConsolesPerspectiveManager consolesPerspectiveManager;
	
	protected PeriodicDataWriter periodicDataWriter;
	
	// Variables
	protected int minHeightFramesInjector = MIN_HEIGHT_FRAMES_INJECTOR;
	
	/**
	 * Constructor.
	 * 
	 * @param parent
	 * @param view
	 * @param xbeeDevice
	 */
	public AbstractXBeeConsoleControl(Composite parent, 
			XBeeConsoleView view,
			XBeeDevice xbeeDevice) {
		
		// init() and drawControl() run from this constructor and call abstract methods
		// (addConsoleHeader, createStatusControl, addToolBarExtras, supportsDetach). Subclass
		// field initializers have not run yet when those methods execute.
		super(parent, SWT.NONE);
		
		this.parent = parent;
		this.xbeeDevice = xbeeDevice;
		this.xbeeConsoleView = view;
		
		init(parent);
		
		drawControl();
		
	}
	
	/**
	 * Inits the control.
	 * 
	 * @param parent
	 */
	protected void init(Composite parent) {
		
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		setBackground(parent.getBackground());
		setBackgroundMode(SWT.INHERIT_FORCE);
		
		// Stops the resize timer's thread when the control is disposed.
		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				if (resizeTimer != null) {
					resizeTimer.cancel();
					resizeTimer = null;
				}
			}
		});
		
		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				// Each paint starts a polling thread that retries configureSashes() every 50 ms on
				// the display thread until it returns true. Once sashesConfigured is true, later
				// paints start threads that exit at once. configureSashes() may therefore run many
				// times and must tolerate being called before the layout is ready.
				new Thread() {

					@Override
					public void run() {
						// Configure the sashes of this UI control.
						while (!sashesConfigured) {
							try {
								sleep(50);
							} catch (InterruptedException e) {
								// Do nothing.
							}
							
							XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
								@Override
								public void run() {
									// The syncExec call blocks this thread until the display
									// thread has run configureSashes(), so the loop tests the
									// value it just returned.
									sashesConfigured = configureSashes();
								}
							});
						}
					}
					
				}.start();
			}
		});
		
	}
	
	/**
	 * Draws the control.
	 */
	protected void drawControl() {
		
		drawConsoleToolBar(this);
		
		addConsoleHeader(this);
		
		consoleHolder = new ScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL) {
		
			@Override
			public void setBounds(final int x, final int y, final int width, final int height) {
				// There are two types of resizes, one triggered by us when we make resize calls (must proceed), and
				// the other is when the user changes the size of this widget. In the second case the resize is made using
				// a timer so that it is performed only when user stops resizing for some time.
				if (resizing) {
					// This is one of our resize timers triggering the resize call.
					super.setBounds(x, y, width, height);
					resizing = false;
					return;
				}
				
				// We received a resize event from user so let's use the timer.
				if (resizeTimer == null)
					resizeTimer = new Timer();
				else {
					// Cancel the pending resize.
					pendingResize.cancel();
					// purge() drops the cancelled task from the timer queue, so a burst of drag
					// events does not pile up dead tasks.
					resizeTimer.purge();										
				}
				
				// Create the resize task.
				pendingResize = new TimerTask() {
					@Override
					public void run() {
						// Do the resize. SWT calls are executed asynchronously in the display thread.
						XctungPlugin.getStandardDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								resizing = true;
								try {
									consoleHolder.setBounds(new Rectangle(x, y, width, height));
									// Sashes are recomputed only after the final bounds are
									// applied, so subclasses see the settled size.
									updateSashes();
								} catch (Exception e) {
									// Do nothing. This widget may have closed while running.
								}
							}
						});
					}													
				};
				
				// Schedule the resize operation in 200 milliseconds.
				resizeTimer.schedule(pendingResize, 200);
			}
		};
		consoleHolder.setBackgroundMode(SWT.INHERIT_DEFAULT);
		consoleHolder.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		GridLayout scrollLayout = new GridLayout(1, false);
		scrollLayout.verticalSpacing = 0;
		scrollLayout.horizontalSpacing = 0;
		scrollLayout.marginWidth = 0;
		scrollLayout.marginHeight = 0;
		consoleHolder.setLayout(scrollLayout);
		consoleHolder.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_FILL));
		consoleHolder.setExpandHorizontal(true);
		consoleHolder.setExpandVertical(true);
		
	}
	
	/**
	 * Updates the sashes on this UI control.
	 */
	protected abstract void updateSashes();
	
	/**
	 * Configures the sashes.
	 */
	public abstract boolean configureSashes();
	
	/**
	 * Returns whether this console is connected.
	 * 
	 * @return {@code true} if this console is connected, {@code false} otherwise.
	 */
	public boolean isConnected() {
		return consoleConnected;
	}
	
	/**
	 * Connects the console.
	 */
	public void connect() {
		// Check if the console is already started.
		if (isConnected())
			return;
		
		// consoleConnected becomes true only if openConnection() returns normally. On any
		// exception the console stays disconnected and the toolbar is left unchanged.
		try {
			// Open the connection.
			openConnection();
			// Set the console parameters connected.
			consoleConnected = true;
			// Notify on status bar the device has connected.
			statusControl.consoleConnected();
			// Update the icon of the view.
			setIconConnected();
			// Enable recording toolbar button.
			if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
				recordItem.setImage(ImagesPalette.TOOL_32_CONSOLE_RECORD_START.getImage());
			else
				recordItem.setImage(ImagesPalette.TOOL_48_CONSOLE_RECORD_START.getImage());
			// The record button is disabled at creation and is enabled only here, once a
			// connection exists.
			recordItem.setEnabled(true);
			XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					// Change icon of connect toggle button.
					if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
						connectItem.setImage(ImagesPalette.TOOL_32_DISCONNECT.getImage());
					else
						connectItem.setImage(ImagesPalette.TOOL_48_DISCONNECT.getImage());
					connectItem.setToolTipText(TOOLTIP_DISCONNECT);
					if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
						connectItem.setText(TEXT_DISCONNECT);
				}
			});
		} catch (Exception e) {
			XctungPlugin.openError(ERROR_TITLE_CONNECT, ERROR_CONNECT + e.getMessage());
			if (XctungPlugin.getDefault().isDebugging())
				e.printStackTrace();
		}
		
	}
	
	/**
	 * Opens the connection.
	 */
	abstract void openConnection();
	
	/**
	 * Closes the connection.
	 */
	abstract void closeConnection();
	
	/**
	 * Disconnects the console.
	 */
	public void disconnect() {
		// Check if the console is connected.
		if (!isConnected())
			return;
		
		// - Finish sending all the data.
		if(periodicDataWriter != null && sendingData)
			periodicDataWriter.stopWriting();
		
		// Close the connection.
		closeConnection();
		// Notify console disconnection.
		consoleConnected = false;
		// Notify on status bar that this tab has been disconnected.
		statusControl.consoleDisconnected();
		// Update the icon of the view.
		setIconConnected();
		// If is recording we must stop it.
		if (consoleRecorder.isRecording())
			stopRecording();
		// Disable recording toolbar button.
		recordItem.setEnabled(false);

		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				// Change icon of connect toggle button.
				if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
					connectItem.setImage(ImagesPalette.TOOL_32_CONNECT.getImage());
				else
					connectItem.setImage(ImagesPalette.TOOL_48_CONNECT.getImage());
				connectItem.setToolTipText(TOOLTIP_CONNECT);
				if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
					connectItem.setText(TEXT_CONNECT);
			}
		});
	}
	
	/**
	 * Draws the toolbar of the console
	 * 
	 * @param parent
	 */
	protected void drawConsoleToolBar(Composite parent) {
		consoleToolbarComposite = new Composite(parent, SWT.NONE);
		// Four columns lay out the action toolbar, the status control, and the Tx/Rx panel side by
		// side.
		GridLayout gridLayout = new GridLayout(4, false);
		gridLayout.marginHeight = 0;
		consoleToolbarComposite.setLayout(gridLayout);
		GridData consoleToolbarLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		consoleToolbarComposite.setLayoutData(consoleToolbarLayoutData);
		consoleToolbarComposite.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		
		ToolBar autohideToolbar = new ToolBar(consoleToolbarComposite, SWT.FLAT | SWT.WRAP);
		autohideToolbar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		autohideToolbar.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		autohideToolbar.setFont(FontsPalette.FONT_STANDARD.getFont());
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
			autohideToolbar.setFont(FontsPalette.FONT_7.getFont());
		
		connectItem = new ToolItem(autohideToolbar, SWT.PUSH | SWT.DOWN | SWT.CENTER);
		connectItem.setToolTipText(TOOLTIP_CONNECT);
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			connectItem.setText(TEXT_CONNECT);
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()) {
			connectItem.setImage(ImagesPalette.TOOL_32_CONNECT.getImage());					
			connectItem.setDisabledImage(ImagesPalette.TOOL_32_CONNECT_DISABLED.getImage());
		} else {
			connectItem.setImage(ImagesPalette.TOOL_48_CONNECT.getImage());					
			connectItem.setDisabledImage(ImagesPalette.TOOL_48_CONNECT_DISABLED.getImage());
		}					
		connectItem.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Get the current status of the console and act 
				// consequently.
				if (isConnected())
					disconnect();
				else
					connect();
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing.
			}
		});
		
		// Subclass extras are inserted after the connect item and before the record item, which
		// fixes their position in the toolbar.
		addToolBarExtras(autohideToolbar);
		
		recordItem = new ToolItem(autohideToolbar, SWT.PUSH | SWT.DOWN | SWT.CENTER);
		recordItem.setToolTipText(TOOLTIP_RECORD_START);
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			recordItem.setText(TEXT_RECORD_START);
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()) {
			recordItem.setImage(ImagesPalette.TOOL_32_CONSOLE_RECORD_START.getImage());
			recordItem.setDisabledImage(ImagesPalette.TOOL_32_CONSOLE_RECORD_START_DISBLED.getImage());
		} else {
			recordItem.setImage(ImagesPalette.TOOL_48_CONSOLE_RECORD_START.getImage());
			recordItem.setDisabledImage(ImagesPalette.TOOL_48_CONSOLE_RECORD_START_DISBLED.getImage());
		}
		recordItem.setEnabled(false);
		recordItem.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The recorder state decides the action, so the button label and the real state
				// cannot drift apart.
				if (consoleRecorder.isRecording())
					stopRecording();
				else
					startRecording();
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing.
			}
		});
		
		// detachItem stays null unless supportsDetach() is true.
		if (supportsDetach()) {
			detachItem = new ToolItem(autohideToolbar, SWT.PUSH | SWT.DOWN | SWT.CENTER);
			detachItem.setToolTipText(TOOLTIP_DETACH);
			if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
				detachItem.setText(TEXT_DETACH);
			if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
				detachItem.setImage(ImagesPalette.TOOL_32_DETACH.getImage());
			else
				detachItem.setImage(ImagesPalette.TOOL_48_DETACH.getImage());
			detachItem.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					if (xbeeConsoleView != null)
						xbeeConsoleView.detach();
				}
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					// Do nothing.
				}
			});
		}
		
		// Console status control.
		statusControl = createStatusControl(consoleToolbarComposite);
		
		Composite statusComposite = new Composite(consoleToolbarComposite, SWT.NONE);
		GridLayout layout;
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
			layout = new GridLayout(5, false);
		else
			layout = new GridLayout(2, false);
		layout.marginWidth = 6;
		statusComposite.setLayout(layout);
		GridData gridData = new GridData(SWT.END, SWT.CENTER, true, false);
		gridData.heightHint = SWT.DEFAULT;
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
			gridData.widthHint = 295;
		else
			gridData.widthHint = 150;
		statusComposite.setLayoutData(gridData);
		statusComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// This marker makes setToolbarBackground() skip this panel, which keeps its white
		// background.
		statusComposite.setData("status_panel");
		
		txLabel = new Label(statusComposite, SWT.NONE);
		GridData gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, true);
		txLabel.setLayoutData(gd);
		txLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		
		txValueLabel = new Label(statusComposite, SWT.NONE);
		GridData gd2 = new GridData(SWT.FILL, SWT.CENTER, true, true);
		txValueLabel.setLayoutData(gd2);
		txValueLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		// The counters start at "0" until a subclass sets them through
		// setTxValueLabel/setRxValueLabel.
		txValueLabel.setText("0");
		
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()) {
			// Separator between TX and RX text.
			Label separator = new Label(statusComposite, SWT.SEPARATOR | SWT.VERTICAL);
			GridData separator_gd = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
			// The separator is made as tall as the Tx label so it does not stretch the row.
			separator_gd.heightHint = txLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
			separator.setLayoutData(separator_gd);
		}
		
		rxLabel = new Label(statusComposite, SWT.NONE);
		GridData gd3 = new GridData(SWT.BEGINNING, SWT.CENTER, false, true);
		rxLabel.setLayoutData(gd3);
		rxLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		
		rxValueLabel = new Label(statusComposite, SWT.NONE);
		GridData gd4 = new GridData(SWT.FILL, SWT.CENTER, true, true);
		rxValueLabel.setLayoutData(gd4);
		rxValueLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		rxValueLabel.setText("0");

		setToolbarBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
	}
	
	/**
	 * Sets the toolbar background color.
	 * 
	 * @param background
	 */
	protected void setToolbarBackground(Color background) {
		consoleToolbarComposite.setBackground(background);
		for (Control control : consoleToolbarComposite.getChildren()) {
			// The null check is needed because only the status panel carries data. Every other
			// direct child takes the toolbar colour.
			if (control.getData() == null || !control.getData().equals("status_panel"))
				control.setBackground(background);
		}
	}
	
	/**
	 * Adds the extra options to the toolbar if needed.
	 * 
	 * @param parent Parent toolbar.
	 */
	abstract void addToolBarExtras(ToolBar parent);
	
	@Override
	public void consoleAttached(boolean attached) {
		// This requires detachItem, which exists only when supportsDetach() returned true.
		if (attached) {
			if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
				detachItem.setImage(ImagesPalette.TOOL_32_DETACH.getImage());
			else
				detachItem.setImage(ImagesPalette.TOOL_48_DETACH.getImage());
			detachItem.setToolTipText(TOOLTIP_DETACH);
			if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
				detachItem.setText(TEXT_DETACH);
		}
		else {
			if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
				detachItem.setImage(ImagesPalette.TOOL_32_ATTACH.getImage());
			else
				detachItem.setImage(ImagesPalette.TOOL_48_ATTACH.getImage());
			detachItem.setToolTipText(TOOLTIP_ATTACH);
			if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
				detachItem.setText(TEXT_ATTACH);
		}
	}
	
	/**
	 * Returns whether this console can be detached or not.
	 * 
	 * @return {@code true} if the console can be detached, {@code false} otherwise.
	 */
	abstract boolean supportsDetach();
	
	/**
	 * Returns the desired sash for the provided sash form.
	 * 
	 * @param sashForm The sash form to get the sash from.
	 * 
	 * @return The internal sash.
	 * 
	 * @see SashForm
	 * @see Sash
	 */
	public static Sash getSash(SashForm sashForm) {
		// Returns the first Sash child in child order, or null when the form is null or has no
		// sash.
		if (sashForm == null) 
			return null;
		for (Control c : sashForm.getChildren()) {
			if (c instanceof Sash)
				return (Sash)c;
		}
		return null;
	}
	
	/**
	 * Sets the text of the Tx label in the toolbar of the console.
	 * 
	 * @param text The text to set in the Tx label.
	 */
	protected void setTxLabel(String text) {
		txLabel.setText(text);
	}
	
	/**
	 * Sets the text of the Rx label in the toolbar of the console.
	 * 
	 * @param text The text to set in the Rx label.
	 */
	protected void setRxLabel(String text) {
		rxLabel.setText(text);
	}
	
	/**
	 * Sets the text of the Tx value label in the toolbar of the console.
	 * 
	 * @param text The text to set in the Tx value label.
	 */
	public void setTxValueLabel(String text) {
		txValueLabel.setText(text);
	}
	
	/**
	 * Sets the text of the Rx value label in the toolbar of the console.
	 * 
	 * @param text The text to set in the Rx value label.
	 */
	public void setRxValueLabel(String text) {
		rxValueLabel.setText(text);
	}
	
	/**
	 * Returns the XBee device of this tab (may be {@code null}).
	 * 
	 * @return The XBee device of this tab.
	 */
	public XBeeDevice getXBeeDevice() {
		return xbeeDevice;
	}
	
	/**
	 * Creates and returns the corresponding status control for the console.
	 * 
	 * @param composite Composite where the status control will be created.
	 * 
	 * @return The console status control.
	 * 
	 * @see ConsoleStatusControl
	 */
	abstract ConsoleStatusControl createStatusControl(Composite composite);
	
	/**
	 * Stops the recording of the console.
	 */
	protected void stopRecording() {
		// Stop the file recording process.
		consoleRecorder.stopRecording();
		// Then change the icon of the record button.
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
			recordItem.setImage(ImagesPalette.TOOL_32_CONSOLE_RECORD_START.getImage());
		else
			recordItem.setImage(ImagesPalette.TOOL_48_CONSOLE_RECORD_START.getImage());
		recordItem.setToolTipText(TOOLTIP_RECORD_START);
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			recordItem.setText(TEXT_RECORD_START);
	}
	
	/**
	 * Starts the recording of the console to a file.
	 */
	protected void startRecording() {
		// Try to start the file recording.
		if (consoleRecorder.startRecording()) {
			// Change the icon of the button if everything was right.
			if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
				recordItem.setImage(ImagesPalette.TOOL_32_CONSOLE_RECORD_STOP.getImage());
			else
				recordItem.setImage(ImagesPalette.TOOL_48_CONSOLE_RECORD_STOP.getImage());
			recordItem.setToolTipText(TOOLTIP_RECORD_STOP);
			if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
				recordItem.setText(TEXT_RECORD_STOP);
		}
	}
	
	/**
	 * Returns the console recorder object.
	 * 
	 * @return Console recorder object.
	 */
	protected AbstractConsoleRecorder getConsoleRecorder() {
		return consoleRecorder;
	}
	
	/**
	 * Called when the periodic writing has finished.
	 */
	protected abstract void finishedPeriodicDataWrite();
	
	/**
	 * Gets the consoles perspective manager.
	 * 
	 * @return The consoles perspective manager.
	 * 
	 * @see ConsolesPerspectiveManager
	 */
	protected ConsolesPerspectiveManager getConsolesPerspectiveManager() {
		// Get the consoles perspective manager.
		if (consolesPerspectiveManager == null)
			consolesPerspectiveManager = XctungPlugin.getDefault().getConsolesPerspectiveManager();
		return consolesPerspectiveManager;
	}
	
	/**
	 * Notifies on the corresponding view that this console has sent data.
	 */
	protected void setIconSent() {
		// Without a device there is no console icon to update.
		if (xbeeDevice == null)
			return;
		
		// A burst of traffic keeps pushing back the restore. Each call cancels the previous 300 ms
		// task, so the "sent" icon stays until 300 ms after the last send.
		cancelPendingIconUpdate();
		
		getConsolesPerspectiveManager().setConsoleIconSent(xbeeDevice);
		
		if (iconTimer == null)
			iconTimer = new Timer();

		// After some time has passed we restore the connected icon.
		iconTask = createIconConnectedTask();
		// The restore runs on the timer thread, not the display thread.
		iconTimer.schedule(iconTask, 300);
	}
	
	/**
	 * Notifies on the corresponding view that this console has received data.
	 */
	protected void setIconReceived() {
		if (xbeeDevice == null)
			return;
		
		// This cancels any pending restore, including one scheduled by setIconSent(), so the
		// latest activity icon wins.
		cancelPendingIconUpdate();
		
		getConsolesPerspectiveManager().setConsoleIconReceived(xbeeDevice);
		
		if (iconTimer == null)
			iconTimer = new Timer();
		
		// After some time has passed we restore the connected icon.
		iconTask = createIconConnectedTask();
		iconTimer.schedule(iconTask, 300);
	}
	
	/**
	 * Notifies on the corresponding view whether this console is connected or not.
	 */
	protected void setIconConnected() {
		if (xbeeDevice == null)
			return;
		
		// A restore still pending would overwrite the state being set here, so it is cancelled
		// first.
		cancelPendingIconUpdate();

		getConsolesPerspectiveManager().setConsoleIconConnected(xbeeDevice, isConnected());
	}
	
	/**
	 * Create a timer task to set the connected icon after some time has elapsed.
	 * 
	 * @return The timer task to set the connected icon after some time.
	 */
	private TimerTask createIconConnectedTask() {
		return new TimerTask() {
			@Override
			public void run() {
				setIconConnected();
			}
		};
	}
	
	/**
	 * Cancels the pending icon update if needed.
	 */
	private void cancelPendingIconUpdate() {
		// Either field may still be null before the first sent/received notification.
		if (iconTask != null)
			iconTask.cancel();
		if (iconTimer != null)
			iconTimer.purge();
	}
	
	/**
	 * Adds the corresponding console header if needed.
	 * 
	 * @param parent Parent composite of the header.
	 */
	abstract void addConsoleHeader(Composite parent);
	
}
