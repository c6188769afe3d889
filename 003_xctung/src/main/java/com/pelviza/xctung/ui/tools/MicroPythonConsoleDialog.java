/*
 * Builds a dialog that hosts an Eclipse TM VT100 terminal for a radio module's serial port, with a
 * toolbar, a port row, the terminal itself and a right-click menu. createDialogArea must run
 * first, because every other method uses the widgets and the terminal it creates. A port comes
 * either from the selected local device or from the port configuration dialog and is kept in
 * xbeeSerialPort. configureTerminal turns that port's parameters into serial connector settings
 * and gives the connector to the terminal. connect and disconnect then drive that connector and
 * keep the toolbar items and the status control in step. close disconnects, then disposes the
 * terminal and the context menu.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.consoles.ConsoleStatusControl;
import com.pelviza.xctung.ui.consoles.dialogs.PortConfigurationDialog;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.tm.internal.terminal.connector.TerminalConnector;
import org.eclipse.tm.internal.terminal.control.ITerminalListener;
import org.eclipse.tm.internal.terminal.control.actions.AbstractTerminalAction;
import org.eclipse.tm.internal.terminal.control.actions.TerminalActionPaste;
import org.eclipse.tm.internal.terminal.control.actions.TerminalActionSelectAll;
import org.eclipse.tm.internal.terminal.emulator.VT100TerminalControl;
import org.eclipse.tm.internal.terminal.preferences.TerminalPreferencePage;
import org.eclipse.tm.internal.terminal.provisional.api.ITerminalConnector;
import org.eclipse.tm.internal.terminal.provisional.api.TerminalConnectorExtension;
import org.eclipse.tm.internal.terminal.provisional.api.TerminalState;
import org.eclipse.tm.terminal.connector.serial.connector.SerialConnector;
import org.eclipse.tm.terminal.connector.serial.connector.SerialSettings;
import org.eclipse.tm.terminal.view.ui.internal.SettingsStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Console tool implementation.
 */
@SuppressWarnings("restriction")
public class MicroPythonConsoleDialog extends AbstractToolDialog implements ITerminalListener{

	// Constant errors

	protected final static String ERROR_TITLE_CONNECT = "Error connecting device";
	/**
	 * Shown in the error dialog followed by the exception's message.
	 */
	protected final static String ERROR_CONNECT = "Error connecting with the device > ";

	// Variables.
	private Composite mainComposite;
	/**
	 * Holds the toolbar and the status control in a four-column grid.
	 */
	private Composite headerComposite;

	ToolItem openItem;
	private ToolItem configureItem;
	ToolItem lockScrollItem;
	private ToolItem clearItem;
	
	VT100TerminalControl terminal;
	/**
	 * Stays null until configurePort or toggleConnection assigns it; configureTerminal does
	 * nothing while it is null, and toggleConnection connects only once it is set.
	 */
	AbstractXBeeSerialPort xbeeSerialPort;

	private ConsoleStatusControl statusControl;

	private Label portLabel;

	private MenuManager contextMenuManager;

	private Menu contextMenu;

	/**
	 * Holds AbstractTerminalAction instances in insertion order, which becomes the context menu
	 * order; dispose empties it.
	 */
	private final List contextActions = new ArrayList();

	/**
	 * Class constructor.
	 * 
	 * @param parentShell  The parent shell.
	 */
	public MicroPythonConsoleDialog(Shell parentShell) {
		// Passes the dialog's title and description text to AbstractToolDialog.
		super(parentShell, "MicroPython Terminal",
				"This tool allows you to communicate with the MicroPython stack of your radio module through the serial interface.");
	}

	/**
	 * Creates the dialog area for this dialog.
	 * 
	 * @param parent  The parent composite.
	 * 
	 * @return The parent composite.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// Reuses the GridLayout from the superclass container and removes its vertical margins so
		// the content reaches the button bar.
		Composite container = (Composite) super.createDialogArea(parent);
		container.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		container.setBackgroundMode(SWT.INHERIT_DEFAULT);
		GridLayout containerLayout = (GridLayout) container.getLayout();
		containerLayout.marginBottom = 0;
		containerLayout.marginHeight = 0;
		container.setLayout(containerLayout);
		container.layout();

		// Set the header image.
		setHeaderImage(ImagesPalette.HEADER_TOOLS_MICROPYTHON.getImage());

		// Create main composite.
		mainComposite = new Composite(container, SWT.NONE);
		GridLayout mainCompositeLayout = new GridLayout(1, false);
		mainCompositeLayout.marginTop = 0;
		mainComposite.setLayout(mainCompositeLayout);
		mainComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		mainComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		mainComposite.setBackgroundMode(SWT.INHERIT_DEFAULT);

		// Create header composite.
		this.headerComposite = new Composite(mainComposite, SWT.NONE);
		GridLayout headerGridLayout = new GridLayout(4, false);
		headerGridLayout.marginHeight = 0;
		headerComposite.setLayout(headerGridLayout);
		GridData configData = new GridData(GridData.FILL_HORIZONTAL);
		headerComposite.setLayoutData(configData);
		headerComposite.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());

		// Create the tool bar to use.
		final ToolBar bar = new ToolBar(headerComposite, SWT.FLAT | SWT.WRAP);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		bar.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		bar.setFont(FontsPalette.FONT_STANDARD.getFont());
		// The small-toolbar preference switches both the font and the 32 versus 48 pixel icon set
		// used by each item below.
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
			bar.setFont(FontsPalette.FONT_7.getFont());

		// Open connection item.
		this.openItem = new ToolItem(bar, SWT.PUSH | SWT.CENTER | SWT.BOTTOM);
		openItem.setToolTipText("Open the serial connection with the radio module");
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			openItem.setText("Open");
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()) {
			openItem.setImage(ImagesPalette.TOOL_32_CONNECT.getImage());
			openItem.setDisabledImage(ImagesPalette.TOOL_32_CONNECT_DISABLED.getImage());
		} else {
			openItem.setImage(ImagesPalette.TOOL_48_CONNECT.getImage());
			openItem.setDisabledImage(ImagesPalette.TOOL_48_CONNECT_DISABLED.getImage());
		}
		openItem.addSelectionListener(new OpenItemListener(this));

		// Configure connection item.
		this.configureItem = new ToolItem(bar, SWT.PUSH | SWT.CENTER | SWT.BOTTOM);
		configureItem.setToolTipText("Configure the serial connection");
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			configureItem.setText("Configure");
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()) {
			configureItem.setImage(ImagesPalette.TOOL_32_TOOLS_CONSOLE.getImage());
			configureItem.setDisabledImage(ImagesPalette.TOOL_32_TOOLS_CONSOLE_DISABLED.getImage());
		} else {
			configureItem.setImage(ImagesPalette.TOOL_48_TOOLS.getImage());
			configureItem.setDisabledImage(ImagesPalette.TOOL_48_TOOLS_DISABLED.getImage());
		}
		configureItem.addSelectionListener(new ConfigureItemListener(this));

		// Settings item.
		ToolItem settingsItem = new ToolItem(bar, SWT.PUSH | SWT.CENTER | SWT.BOTTOM);
		settingsItem.setToolTipText("Configure the MicroPython Terminal");
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			settingsItem.setText("Settings");
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()) {
			settingsItem.setImage(ImagesPalette.TOOL_32_PREFERENCES.getImage());
			settingsItem.setDisabledImage(ImagesPalette.TOOL_32_PREFERENCES_DISABLED.getImage());
		} else {
			settingsItem.setImage(ImagesPalette.TOOL_48_PREFERENCES.getImage());
			settingsItem.setDisabledImage(ImagesPalette.TOOL_48_PREFERENCES_DISABLED.getImage());
		}
		settingsItem.addSelectionListener(new SettingsItemListener(this));

		// Status area.
		headerComposite.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		// Receives whatever port is set when the area is built; connect later passes it the serial
		// port that the active connector actually opened.
		statusControl = new ConsoleStatusControl(headerComposite, xbeeSerialPort);

		// Terminal configuration area.

		// Create port configuration composite.
		Composite portConfigurationComposite = new Composite(mainComposite, SWT.NONE);
		// Three columns: the port icon, the port label and the terminal toolbar.
		GridLayout portConfigurationGridLayout = new GridLayout(3, false);
		portConfigurationGridLayout.marginHeight = 0;
		portConfigurationComposite.setLayout(portConfigurationGridLayout);
		GridData portConfigData = new GridData(GridData.FILL_HORIZONTAL);
		portConfigurationComposite.setLayoutData(portConfigData);
		portConfigurationComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		portConfigurationComposite.setBackgroundMode(SWT.INHERIT_DEFAULT);

		// Create port icon label.
		final Label icon = new Label(portConfigurationComposite, SWT.NONE);
		icon.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
		icon.setImage(ImagesPalette.OBJ_16_PORT_SERIAL.getImage());

		// Create port configuration label.
		portLabel = new Label(portConfigurationComposite, SWT.NONE);
		GridData portLabelData = new GridData(SWT.FILL, SWT.CENTER, true, true);
		portLabel.setLayoutData(portLabelData);
		// Placeholder text that updatePortLabel replaces once a port is configured.
		portLabel.setText("Configure the port before opening the console.");
		portLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Console tool bar.
		ToolBar terminalToolBar = new ToolBar(portConfigurationComposite, SWT.FLAT);
		terminalToolBar.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false));

		// Lock scroll.
		lockScrollItem = new ToolItem(terminalToolBar, SWT.CHECK);
		lockScrollItem.setToolTipText("Lock scroll");
		lockScrollItem.setImage(ImagesPalette.OBJ_24_LOCK.getImage());
		lockScrollItem.addSelectionListener(new LockScrollListener(this));

		// Clear terminal.
		clearItem = new ToolItem(terminalToolBar, SWT.NONE);
		clearItem.setToolTipText("Clear terminal");
		clearItem.setImage(ImagesPalette.OBJ_24_DELETE_INVERTED.getImage());
		// Stays disabled until connect succeeds and is disabled again by disconnect.
		clearItem.setEnabled(false);
		clearItem.addSelectionListener(new ClearTerminalListener(this));

		// Console composite.
		final Composite parentComposite = new Composite(mainComposite, SWT.BORDER);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		parentComposite.setLayout(layout);
		parentComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Created with no connectors; configureTerminal supplies the serial connector later, and
		// this dialog is registered as the terminal listener.
		terminal = new VT100TerminalControl(this, parentComposite, new ITerminalConnector[0], true);
		// The terminal's own root composite fills the console composite.
		terminal.getRootControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		// Prevents the terminal from starting a connection by itself when Enter is pressed while
		// it is closed, so connecting goes through connect.
		terminal.setConnectOnEnterIfClosed(false);

		// Get the preferences store.
		IPreferencesService service = Platform.getPreferencesService();
		// Honor the terminal preference settings.
		int bufferLines = service.getInt("org.eclipse.tm.terminal.control", "TerminalPrefBufferLines", 0, null);
		boolean invertColors = service.getBoolean("org.eclipse.tm.terminal.control", "TerminalPrefInvertColors", false, null);
		terminal.setInvertedColors(invertColors);
		terminal.setBufferLineLimit(bufferLines);

		// Create the context menu.
		contextMenuManager = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		// The actions must be created before doFillContextMenu runs, because it only iterates
		// contextActions; with an empty list the menu would hold only separators.
		contextMenu = contextMenuManager.createContextMenu(terminal.getControl());
		// Attach the context menu.
		terminal.getControl().setMenu(contextMenu);
		doCreateContextMenuActions();
		doFillContextMenu(contextMenuManager);
		contextMenuManager.addMenuListener(new ContextMenuListener(this));

		// Set the dialog minimum size.
		getShell().setMinimumSize(760, 750);
		return parent;
	}

	/**
	 * Returns whether the console is connected or not.
	 *
	 * @return {@code true} if the console is connected, {@code false} otherwise.
	 * 
	 * @see #connect()
	 * @see #disconnect()
	 */
	public boolean isConnected() {
		// Delegates to the terminal, so this must not be called before createDialogArea has
		// created it.
		return terminal.isConnected();
	}

	/**
	 * Connects the console to the configured port.
	 * 
	 * @see #disconnect()
	 * @see #isConnected()
	 */
	@SuppressWarnings("restriction")
	public void connect() {
		// Validate if already connected.
		if (isConnected())
			return;

		// Connect to device.
		try {
			// Disable the open and configure items.
			openItem.setEnabled(false);
			// Both items are disabled before connecting so that a second connect or
			// reconfiguration cannot start meanwhile; the finally block restores them on every
			// exit path.
			configureItem.setEnabled(false);

			// Connect the terminal.
			terminal.connectTerminal();
			// If the connector fails without throwing, this returns early and the finally block
			// re-enables Open and Configure, because the terminal is still not connected.
			if (!isConnected())
				return;

			// If connected configure the status control.
			TerminalConnector connector = (TerminalConnector) terminal.getTerminalConnector();
			// The TM connector wrapper is asked for its SerialConnector implementation so the
			// status control can watch the real serial port; any exception here is reported by the
			// catch block.
			Object connectorImpl = connector.getAdapter(SerialConnector.class);
			statusControl.setSerialPort(((SerialConnector) connectorImpl).getSerialPort());

			// Configure the rest of the dialog widgets.
			configureItem.setEnabled(false);
			clearItem.setEnabled(true);

			// Focus the terminal.
			terminal.getControl().setFocus();
			// Indicate that the console is now connected.
			statusControl.consoleConnected();

			// syncExec runs the callback on the standard display's thread and waits for it to
			// finish.
			XctungPlugin.getStandardDisplay().syncExec(new ConnectedCallback(this));
		} catch (Exception error) {
			// Initially error on connection occurring.
			XctungPlugin.openError(ERROR_TITLE_CONNECT, ERROR_CONNECT + error.getMessage());
			if (XctungPlugin.getDefault().isDebugging())
				error.printStackTrace();
		} finally {
			openItem.setEnabled(true);
			// Open stays enabled so it can be used to disconnect, while Configure is enabled only
			// when the connection did not come up.
			configureItem.setEnabled(!terminal.isConnected());
		}
	}

	/**
	 * Disconnects the console from the port.
	 * 
	 * @see #connect()
	 * @see #isConnected()
	 */
	public void disconnect() {
		// Validate if already disconnected.
		if (!isConnected())
			return;

		// The guard above makes repeated calls harmless; the widget updates below mirror connect
		// in reverse.
		terminal.disconnectTerminal();

		configureItem.setEnabled(true);
		clearItem.setEnabled(false);

		// Inform to the status control.
		statusControl.consoleDisconnected();

		// Runs the disconnected callback synchronously on the display thread, just as connect does
		// with its callback.
		XctungPlugin.getStandardDisplay().syncExec(new DisconnectedCallback(this));
	}

	/**
	 * Configures the XBee serial port.
	 */
	final void configurePort() {
		PortConfigurationDialog portDialog;
		portDialog = new PortConfigurationDialog(XctungPlugin.getStandardDisplay().getActiveShell());

		// Cancelling leaves the previous port and connector unchanged.
		if (portDialog.open() != Window.OK)
			return;

		// Initialize the port interface.
		this.xbeeSerialPort = (AbstractXBeeSerialPort) 
				XBee.getPortInterface(portDialog.getSerialPort(), portDialog.getSerialPortParameters());

		// Finally configure the terminal.
		configureTerminal();
	}

	/**
	 * Configures the terminal with the required preferences.
	 */
	final void configureTerminal() {
		// Check the serial port.
		if (this.xbeeSerialPort == null)
			return;

		// Update the UI with the new parameters.
		updatePortLabel();

		// The serial settings are saved into this store so the connector can load them below in
		// its own format.
		SettingsStore settings = new SettingsStore();

		SerialSettings serialSettings = new SerialSettings();
		serialSettings.setSerialPort(xbeeSerialPort.getPort());
		// Each port parameter is converted with String.valueOf because SerialSettings takes string
		// values; for example, a baud rate of 9600 becomes "9600".
		serialSettings.setBaudRate(String.valueOf(xbeeSerialPort.getPortParameters().baudrate));
		serialSettings.setDataBits(String.valueOf(xbeeSerialPort.getPortParameters().dataBits));
		serialSettings.setStopBits(String.valueOf(xbeeSerialPort.getPortParameters().stopBits));
		serialSettings.setParity(String.valueOf(xbeeSerialPort.getPortParameters().parity));
		serialSettings.setFlowControl(String.valueOf(xbeeSerialPort.getPortParameters().flowControl));
		serialSettings.save(settings);

		// Builds a serial connector by its extension id; if no connector is created for that id,
		// the terminal is given null below.
		ITerminalConnector connector = TerminalConnectorExtension.makeTerminalConnector("org.eclipse.tm.terminal.connector.serial.SerialConnector"); //$NON-NLS-1$
		if (connector != null) {
			// Defaults are applied first, so any key missing from the store keeps its default
			// value after load.
			connector.setDefaultSettings();
			connector.load(settings);
		}

		terminal.setConnector(connector);
	}

	/**
	 * Updates the port label with the configured serial port.
	 */
	private void updatePortLabel() {
		// Shows the port object's toString text in place of the placeholder.
		portLabel.setText(xbeeSerialPort.toString());
	}

	/*
	 * @see Dialog#createButtonsForButtonBar(Composite)
	 */
	/**
	 * Creates the buttons of this dialog's button bar.
	 * 
	 * @param parent  The parent composite to contain the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Create the close button.
		Button closeButton = createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false);
		closeButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		closeButton.addSelectionListener(new CloseSelectionListener(this));
		// Started once the button bar exists, which is after createDialogArea has built the
		// terminal.
		ConnectionMonitor connectionMonitor = new ConnectionMonitor(this);
		connectionMonitor.start();
	}

	@Override
	protected int getDialogMode() {
		return 2;
	}

	@Override
	protected int getDialogWidth() {
		// Same value as the minimum width set in createDialogArea.
		return 760;
	}

	@Override
	protected int getDialogHeight() {
		// Same value as the minimum height set in createDialogArea.
		return 750;
	}

	/**
	 * Terminal state changes are ignored; within this class, the toolbar and status control are
	 * updated only by connect and disconnect.
	 */
	@Override
	public void setState(TerminalState state) {}

	@Override
	public void setTerminalTitle(String title) {}
	
	/**
	 * Adds an action contribution.
	 *
	 * @param action The action
	 */
	protected final void add(AbstractTerminalAction action) {
		// Rejects a null action at once instead of letting it fail later when the menu is filled
		// or updated.
		Assert.isNotNull(action);
		contextActions.add(action);
	}
	

	/**
	 * Creates and configures the actions.
	 */
	protected void doCreateContextMenuActions() {
		// The order of these calls sets the order of the entries in the context menu.
		add(new ContextCopyAction(this));
		add(new ContextPasteAction(this));
		add(new ContextSelectAllAction(this));
		add(new ContextClearAction(this));
		add(new ContextExtraAction(this));
	}
	
	public void dispose() {
		// Each field is nulled after disposal, so calling this method a second time does nothing
		// more than clear the empty list.
		if (contextMenu != null) {
			contextMenu.dispose();
			contextMenu = null;
		}

		if (contextMenuManager != null) {
			contextMenuManager.dispose();
			contextMenuManager = null;
		}

		this.contextActions.clear();
	}


	/**
	 * Adds actions and separators to the context menu.
	 * 
	 * @param manager the menu
	 */
	protected void doFillContextMenu(MenuManager manager) {
		Assert.isNotNull(manager);
		// A separator is added after any action that is a TerminalActionPaste or a
		// TerminalActionSelectAll, which splits the menu into groups.
		for (Object action : this.contextActions) {
			manager.add((AbstractTerminalAction) action);
			if (action instanceof TerminalActionPaste) {
				manager.add(new Separator());
			}
			if (action instanceof TerminalActionSelectAll) {
				manager.add(new Separator());
			}
		}

		manager.add(new Separator());
		// The named "additions" group gives other menu contributions a place to go at the end of
		// the menu.
		manager.add(new Separator("additions")); //$NON-NLS-1$		
	}

	/**
	 * Updates the actions associated with our controlContext.
	 */
	protected void updateMenuItems(boolean selectable) {
		for (Object a : this.contextActions) {
			final AbstractTerminalAction action = (AbstractTerminalAction) a;
			// Each action decides its own enabled state from the selectable flag.
			action.updateAction(selectable);
		}
	}

	
	@Override
	public boolean close() {
		// Disconnects first, so the serial port is released before the terminal is disposed.
		if (terminal != null && isConnected())
			terminal.disconnectTerminal();
		
		// Dispose the terminal.
		terminal.disposeTerminal();
		// Dispose the context menu.
		dispose();
		
		// The superclass close runs only after the terminal and the menu resources are released.
		return super.close();
	}

	/**
	 * Opens or closes the console connection. If no port is configured yet,
	 * the selected local device is used or the port configuration is requested.
	 */
	void toggleConnection() {
		// Works as a toggle: when connected, it only disconnects and returns.
		if (isConnected()) {
			disconnect();
			return;
		}

		// A port is only looked up when none is set; once one is set, later toggles reuse the port
		// and connector configured before.
		if (xbeeSerialPort == null) {
			XBeeDevice selectedDevice = XctungPlugin.getDefault().getXBeeDevicesManager().getSelectedXBeeDevice();
			// Only a selected local device supplies its own interface; with no selection or a
			// remote device, the user is asked to configure the port.
			if (selectedDevice != null && !selectedDevice.isRemote()) {
				xbeeSerialPort = (AbstractXBeeSerialPort) selectedDevice.getXBeeInterface();
				configureTerminal();
			} else {
				configurePort();
			}
		}

		// If the port dialog was cancelled, the port is still null and no connection is attempted.
		if (xbeeSerialPort != null)
			connect();
	}

	/**
	 * Opens the terminal preferences dialog.
	 */
	void openTerminalPreferences() {
		// The shell stays null when there is no active workbench window, and the dialog is then
		// opened without a parent.
		Shell shell = null;
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow activeWindow = workbench.getActiveWorkbenchWindow();
		if (activeWindow != null)
			shell = activeWindow.getShell();

		PreferenceManager manager = new PreferenceManager();
		TerminalPreferencePage page = new TerminalPreferencePage();
		page.setTitle("MicroPython Terminal");
		// The dialog holds a single node, and the same id is used to select it, so it opens
		// directly on the terminal page; this class reads those preferences only when building the
		// dialog area.
		manager.addToRoot(new PreferenceNode("org.eclipse.tm.terminal.TerminalPreferencePage", page)); //$NON-NLS-1$

		PreferenceDialog preferenceDialog = new PreferenceDialog(shell, manager);
		preferenceDialog.setSelectedNode("org.eclipse.tm.terminal.TerminalPreferencePage"); //$NON-NLS-1$
		preferenceDialog.open();
	}

	/**
	 * Toggles the scroll lock of the terminal and updates the lock item.
	 */
	void toggleScrollLock() {
		if (terminal == null)
			return;

		// Flips the terminal's scroll lock and sets the item's image, tooltip and selection to
		// match, so the check item cannot drift from the terminal state.
		if (terminal.isScrollLock()) {
			terminal.setScrollLock(false);
			lockScrollItem.setImage(ImagesPalette.OBJ_24_LOCK.getImage());
			lockScrollItem.setToolTipText("Lock scroll");
			lockScrollItem.setSelection(false);
			return;
		}

		terminal.setScrollLock(true);
		// While locked, the item shows the unlock image and tooltip, that is, the action its next
		// click will perform.
		lockScrollItem.setImage(ImagesPalette.OBJ_24_UNLOCK.getImage());
		lockScrollItem.setToolTipText("Unlock scroll");
		lockScrollItem.setSelection(true);
	}

	/**
	 * Clears the terminal after asking the user for confirmation.
	 */
	void clearTerminal() {
		// Clears the terminal only if it exists and the user confirms the question; answering no
		// leaves the content as it is.
		if (terminal != null
				&& XctungPlugin.openQuestion("Clear terminal?", "Are you sure you want to clear the terminal?"))
			terminal.clearTerminal();
	}
}
