package com.pelviza.xctung.ui.tools.devices;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.providers.LocalDevicesLabelProvider;
import com.pelviza.xctung.ui.util.AutoResizeTableLayout;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Panel that shows the available devices (takes a parameter to decide what type
 * of devices are shown)
 */
public final class DeviceSelectionPanel extends Composite {

	// Variables.
	private Composite contentPanel;
	private Composite remotePanel;
	private Composite localSelectionPanel;
	private ToolBar toolBar;

	/* Tool items */
	ToolItem discoverItem;
	private ToolItem refreshItem;

	/* Devices viewers and controls */
	TableViewer localDevicesViewer;
	private TableViewer secondaryDevicesViewer;
	Combo remoteTypeCombo;
	Composite addressStack;
	Combo discoveredDevicesCombo;
	/**
	 * Holds the 64-bit address: validateSelection checks it against the 64-bit pattern and
	 * get64BitAddress returns its text.
	 */
	Text address16Text;
	/**
	 * Holds the 16-bit address: validateSelection checks it against the 16-bit pattern and
	 * get16BitAddress returns its text.
	 */
	Text address64Text;
	Text addressIpv6Text;

	/* Selected devices */
	XBeeDevice localDevice;
	XBeeDevice remoteDevice;

	/* Configuration */
	private boolean refreshEnabled;
	/* Panel mode: 0 = only local devices, 1 = local and remote devices, 2 = two sections of local devices. */
	int mode;

	/* Listener */
	DeviceSelectionCallback listener;

	private boolean showHeader;

	/**
	 * Constructor.
	 */
	public DeviceSelectionPanel(Composite actualParent, DeviceSelectionCallback listener, int mode, boolean allowRefresh, boolean showHeader){
		super(actualParent, SWT.NONE);
		this.listener = listener;
		this.refreshEnabled = allowRefresh;
		// mode and showHeader must be assigned before initialize, which reads them.
		this.mode = mode;
		this.showHeader = showHeader;
		initialize();
	}

	/**
	 * Initialize the composite.
	 */
	private void initialize() {

		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginTop = 0;
		gridLayout.marginWidth = 0;
		this.setLayout(gridLayout);
		this.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		this.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		this.setBackgroundMode(SWT.INHERIT_DEFAULT);

		if (showHeader) {
			// Generate the header of the panel.
			Label panelHeader = new Label(this, SWT.NONE);
			panelHeader.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 3, 1));
			panelHeader.setText("Device selection");
			panelHeader.setFont(FontsPalette.FONT_10_BOLD.getFont());
			panelHeader.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		}

		contentPanel = new Composite(this, SWT.NONE);
		GridLayout contentLayout = new GridLayout(2, true);
		contentLayout.verticalSpacing = 0;
		contentPanel.setLayout(contentLayout);
		GridData contentPanelData = new GridData(GridData.FILL, GridData.FILL, true, false);
		contentPanel.setLayoutData(contentPanelData);
		// INHERIT_FORCE makes children draw this panel's background, even children that set their
		// own.
		contentPanel.setBackgroundMode(SWT.INHERIT_FORCE);
		contentPanel.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());

		localSelectionPanel = new Composite(contentPanel, SWT.NONE);
		localSelectionPanel.setLayout(new GridLayout(2, false));
		switch (mode) {
		case 0:
			// In mode 0 this is the only section, so it spans both equal columns of contentPanel.
			// Modes 1 and 2 place a second section in the other column.
			localSelectionPanel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
			break;
		case 1:
		case 2:
			localSelectionPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
			break;
		}
		localSelectionPanel.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		localSelectionPanel.setBackgroundMode(SWT.INHERIT_FORCE);

		Label deviceSelectionLabel = new Label(localSelectionPanel, SWT.NONE);
		deviceSelectionLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		deviceSelectionLabel.setText("Select the local radio device:");
		deviceSelectionLabel.setFont(FontsPalette.FONT_10.getFont());
		deviceSelectionLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());

		// Build tool bar and tool items.
		toolBar = new ToolBar(localSelectionPanel, SWT.FLAT);
		GridData toolbarData = new GridData(GridData.FILL, GridData.FILL, false, false);
		toolbarData.heightHint = 22;
		toolBar.setLayoutData(toolbarData);
		if (mode == 1) {
			discoverItem = new ToolItem(toolBar, 262144);
			discoverItem.setImage(ImagesPalette.OBJ_16_SEARCH_NODES.getImage());
			discoverItem.setToolTipText("Discover remote devices");
			discoverItem.setEnabled(false); // Disabled until at least one local is selected.
			discoverItem.addSelectionListener(new DiscoverSelectionListener(this));
		}
		if (refreshEnabled) {
			refreshItem = new ToolItem(toolBar, 262144);
			refreshItem.setImage(ImagesPalette.OBJ_16_REFRESH.getImage());
			refreshItem.setToolTipText("Refresh list");
			refreshItem.addSelectionListener(new RefreshListener(this));
		}

		// Build local section table. Support for multiple columns.
		localDevicesViewer = new TableViewer(localSelectionPanel, SWT.BORDER | SWT.FULL_SELECTION);
		GridData devicesListData = new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1);
		localDevicesViewer.getTable().setLayoutData(devicesListData);
		localDevicesViewer.setContentProvider(ArrayContentProvider.getInstance());
		localDevicesViewer.setLabelProvider(new LocalDevicesLabelProvider());
		localDevicesViewer.getTable().setBackground(ColorsPalette.COLOR_WHITE.getColor());
		localDevicesViewer.getTable().setFont(FontsPalette.FONT_STANDARD.getFont());
		localDevicesViewer.addSelectionChangedListener(new PrimaryDeviceSelectionListener(this));
		localDevicesViewer.getTable().setHeaderVisible(false);

		// Add the table columns.
		new TableColumn(localDevicesViewer.getTable(), SWT.CENTER);
		new TableColumn(localDevicesViewer.getTable(), SWT.LEFT);
		new TableColumn(localDevicesViewer.getTable(), SWT.LEFT);
		new TableColumn(localDevicesViewer.getTable(), SWT.LEFT);
		new TableColumn(localDevicesViewer.getTable(), SWT.LEFT);
		AutoResizeTableLayout layout = new AutoResizeTableLayout(localDevicesViewer.getTable());
		// The weights 8 + 35 + 24 + 20 + 13 add up to 100, so each one is a share of the table
		// width. The secondary table uses the same set.
		layout.addColumnData(new ColumnWeightData(8, 8, false));
		layout.addColumnData(new ColumnWeightData(35, 35, false));
		layout.addColumnData(new ColumnWeightData(24, 24, false));
		layout.addColumnData(new ColumnWeightData(20, 20, false));
		layout.addColumnData(new ColumnWeightData(13, 13, false));
		
		// Configure the height for the composite that holds the configuration of this panel to display five elements on its table.
		((GridData) contentPanel.getLayoutData()).heightHint = localDevicesViewer.getTable().getItemHeight() * 5;

		// Chose what to build and add based on the panel mode.
		switch (mode) {
		case 1:
			buildRemoteSection();
			break;
		case 2:
			buildSecondarySection();
			break;
		case 0:
		default:
		}
	}

	/**
	 * Builds the remote devices selection section.
	 */
	private void buildRemoteSection() {
		remotePanel = new Composite(contentPanel, SWT.NONE);
		remotePanel.setLayout(new GridLayout(2, false));
		remotePanel.setLayoutData(new GridData(GridData.FILL_BOTH));
		remotePanel.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		remotePanel.setBackgroundMode(SWT.INHERIT_FORCE);

		Label deviceSelectionLabel = new Label(remotePanel, SWT.NONE);
		GridData deviceSelectionLabelData = new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1);
		deviceSelectionLabelData.verticalIndent = 2;
		deviceSelectionLabel.setLayoutData(deviceSelectionLabelData);
		deviceSelectionLabel.setText("Select the remote radio device:");
		deviceSelectionLabel.setFont(FontsPalette.FONT_10.getFont());
		deviceSelectionLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());

		Label remoteSelectionLabel = new Label(remotePanel, SWT.NONE);
		GridData remoteSelectionLabelData = new GridData(GridData.FILL, GridData.CENTER, false, false);
		remoteSelectionLabelData.verticalIndent = 5;
		remoteSelectionLabel.setLayoutData(remoteSelectionLabelData);
		remoteSelectionLabel.setText("Remote selection: ");
		remoteSelectionLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		remoteTypeCombo = new Combo(remotePanel, SWT.DROP_DOWN  | SWT.READ_ONLY);
		GridData remoteTypeComboData = new GridData(GridData.FILL, GridData.CENTER, true, false);
		remoteTypeComboData.verticalIndent = 8;
		remoteTypeCombo.setLayoutData(remoteTypeComboData);
		remoteTypeCombo.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		remoteTypeCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Code elsewhere relies on this item order by index: setAddress64 selects 1 and
		// setAddress16 selects 2. validateSelection, populateRemoteDevices and the isSpecify
		// getters also compare these strings literally, so a label change must be made in every
		// one of those places.
		remoteTypeCombo.setItems(new String[] {"Discovered device", "Specify 64-bit address", "Specify 16-bit address", "Specify IPv6 address"});
		remoteTypeCombo.setText("Discovered device");
		remoteTypeCombo.addSelectionListener(new AddressModeSelectionListener(this));
		// Empty filler for the first column, so that the address stack on the next row sits under
		// the type combo in the second column.
		new Label(remotePanel, SWT.NONE);		

		addressStack = new Composite(remotePanel, SWT.NONE);
		StackLayout stackLayout = new StackLayout();
		stackLayout.marginHeight = 0;
		stackLayout.marginWidth = 0;
		addressStack.setLayout(stackLayout);
		GridData addressStackData = new GridData(GridData.FILL, GridData.FILL, true, true);
		addressStackData.verticalIndent = 5;
		addressStack.setLayoutData(addressStackData);

		discoveredDevicesCombo = new Combo(addressStack, SWT.DROP_DOWN  | SWT.READ_ONLY );
		discoveredDevicesCombo.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		discoveredDevicesCombo.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		discoveredDevicesCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
		discoveredDevicesCombo.addSelectionListener(new DiscoveredDeviceSelectionListener(this));
		discoveredDevicesCombo.removeAll();
		discoveredDevicesCombo.add("No devices discovered");
		discoveredDevicesCombo.setText("No devices discovered");

		address16Text = new Text(addressStack, SWT.BORDER);
		address16Text.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		address16Text.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// 23 characters fits the colon form of a 64-bit address: 8 pairs of hex digits plus 7
		// colons, 16 + 7 = 23.
		address16Text.setTextLimit(23);
		address16Text.setMessage("Enter the remote's 64-bit address");
		address16Text.setFont(FontsPalette.FONT_STANDARD.getFont());
		address16Text.addModifyListener(new AddressTextListener(this));

		address64Text = new Text(addressStack, SWT.BORDER);
		address64Text.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		address64Text.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// Four hex digits cover the full 16-bit range, 0000 to FFFF.
		address64Text.setTextLimit(4);
		address64Text.setMessage("Enter the remote's 16-bit address");
		address64Text.setFont(FontsPalette.FONT_STANDARD.getFont());
		address64Text.addModifyListener(new Address64TextListener(this));

		addressIpv6Text = new Text(addressStack, SWT.BORDER);
		addressIpv6Text.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		addressIpv6Text.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// 39 characters fits the only IPv6 form the validator accepts: 8 groups of 4 digits plus 7
		// colons, 32 + 7 = 39.
		addressIpv6Text.setTextLimit(39);
		addressIpv6Text.setMessage("Enter the remote's IPv6 address");
		addressIpv6Text.setFont(FontsPalette.FONT_STANDARD.getFont());
		addressIpv6Text.addModifyListener(new AddressTextListener(this));

		StackLayout localStackLayout = (StackLayout)addressStack.getLayout();
		localStackLayout.topControl = discoveredDevicesCombo;
		addressStack.layout();

		((GridData)contentPanel.getLayoutData()).heightHint = remotePanel.computeSize(-1, -1).y + 2 * ((GridLayout)contentPanel.getLayout()).marginHeight;
	}

	/**
	 * Builds the secondary local device selection section.
	 */
	private void buildSecondarySection() {
		remotePanel = new Composite(contentPanel, SWT.NONE);
		remotePanel.setLayout(new GridLayout(2, false));
		remotePanel.setLayoutData(new GridData(GridData.FILL_BOTH));
		remotePanel.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		remotePanel.setBackgroundMode(SWT.INHERIT_FORCE);

		Label deviceSelectionLabel = new Label(remotePanel, SWT.NONE);
		deviceSelectionLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		deviceSelectionLabel.setText("Select the secondary local radio device:");
		deviceSelectionLabel.setFont(FontsPalette.FONT_10.getFont());
		deviceSelectionLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());

		// Build tool bar and tool items.
		ToolBar localSelectionToolbar = new ToolBar(remotePanel, SWT.FLAT);
		GridData toolbarData = new GridData(GridData.FILL, GridData.FILL, false, false);
		toolbarData.heightHint = 22;
		localSelectionToolbar.setLayoutData(toolbarData);
		// The toolbar is hidden but still laid out, because GridLayout reserves space for
		// invisible controls. This keeps the header row 22 pixels high, as in the primary section,
		// so both tables start at the same height.
		localSelectionToolbar.setVisible(false);

		// Add the secondary section table.
		secondaryDevicesViewer = new TableViewer(remotePanel, SWT.BORDER | SWT.FULL_SELECTION);
		GridData devicesListData = new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1);
		secondaryDevicesViewer.getTable().setLayoutData(devicesListData);
		secondaryDevicesViewer.setContentProvider(ArrayContentProvider.getInstance());
		secondaryDevicesViewer.setLabelProvider(new LocalDevicesLabelProvider());
		secondaryDevicesViewer.getTable().setBackground(ColorsPalette.COLOR_WHITE.getColor());
		secondaryDevicesViewer.getTable().setFont(FontsPalette.FONT_STANDARD.getFont());
		secondaryDevicesViewer.addSelectionChangedListener(new LocalDeviceSelectionListener(this));
		secondaryDevicesViewer.getTable().setHeaderVisible(false);

		// Add the table columns.
		new TableColumn(secondaryDevicesViewer.getTable(), SWT.CENTER);
		new TableColumn(secondaryDevicesViewer.getTable(), SWT.LEFT);
		new TableColumn(secondaryDevicesViewer.getTable(), SWT.LEFT);
		new TableColumn(secondaryDevicesViewer.getTable(), SWT.LEFT);
		new TableColumn(secondaryDevicesViewer.getTable(), SWT.LEFT);
		AutoResizeTableLayout layout = new AutoResizeTableLayout(secondaryDevicesViewer.getTable());
		layout.addColumnData(new ColumnWeightData(8, 8, false));
		layout.addColumnData(new ColumnWeightData(35, 35, false));
		layout.addColumnData(new ColumnWeightData(24, 24, false));
		layout.addColumnData(new ColumnWeightData(20, 20, false));
		layout.addColumnData(new ColumnWeightData(13, 13, false));

		((GridData)contentPanel.getLayoutData()).heightHint = remotePanel.computeSize(-1, -1).y + 2 * ((GridLayout)contentPanel.getLayout()).marginHeight;
	}

	/**
	 * Validates the XBee device selection. Depending on the device selection
	 * mode will validate the local device, the remote one or both depending on 
	 * what is selected and what is expected.
	 */
	public final void validateSelection(){
		// Validate the local selection.
		if (localDevice == null){
			// This check runs first, so every later branch can dereference localDevice. Each
			// failed check reports a single message and returns. validateConfiguration is reached
			// only when every check for the current mode passes.
			listener.setValidationError("You have to select a local device."); //$NON-NLS-1$
			return;
		}
		if (!listener.isDeviceSupported(localDevice)) {
			listener.setValidationError(String.format("Device protocol or working mode not supported: %s", localDevice.getXBeeProtocol() + " - " + localDevice.getMode().getDescription())); //$NON-NLS-1$
			return;
		}

		// Validate the remote selection if the mode is the correct one.
		switch (mode) {
		case 1:
			if (remoteTypeCombo.getText().equals("Specify 64-bit address")) {
				if (!supports64BitAddressing(localDevice)) {
					listener.setValidationError(String.format("%s protocol does not support direct 64-bit addressing.", localDevice.getXBeeProtocol().getDescription())); 
					return;
				}
				// Accepts either 16 hex digits or 8 colon-separated pairs. Whitespace is trimmed
				// only for this check; get64BitAddress returns the raw text.
				if (!Pattern.matches("([0-9a-fA-F]{16})|(([0-9a-fA-F]{2}:){7}[0-9a-fA-F]{2})", address16Text.getText().trim())) {
					listener.setValidationError("The destination 64-bit address is not valid. Please, use one of these patterns: 1234567890ABCDEF or 12:34:56:78:90:AB:CD:EF");
					return;
				}
			} else if (remoteTypeCombo.getText().equals("Specify 16-bit address")) {
				if (!supports16BitAddressing(localDevice)) {
					listener.setValidationError(String.format("%s protocol does not support direct 16-bit addressing.", localDevice.getXBeeProtocol().getDescription())); 
					return;
				}
				// Accepts 1 to 4 hex digits, so short forms such as "1A" pass.
				if (!Pattern.matches("[0-9a-fA-F]{1,4}", address64Text.getText().trim())) {
					listener.setValidationError("The destination 16-bit address is not valid. Please, use this pattern: 1A2F"); 
					return;
				}
			} else if (remoteTypeCombo.getText().equals("Specify IPv6 address")){
				boolean supportsIpv6 = false;
				switch (localDevice.getXBeeProtocol()) {
				case THREAD:
					supportsIpv6 = true;
					break;
				default:
					break;
				}
				if (!supportsIpv6) {
					listener.setValidationError(String.format("%s protocol does not support IPv6 addressing.", localDevice.getXBeeProtocol().getDescription())); 
					return;
				}
				// Only the full 8-group form passes. Compressed forms with "::", or groups shorter
				// than 4 digits, are rejected.
				if (!Pattern.matches("([0-9a-fA-F]{4}:){7}[0-9a-fA-F]{4}", addressIpv6Text.getText().trim())) {
					listener.setValidationError("The destination IPv6 address is not valid. Please, use this pattern: 1234:5678:90AB:CDEF:1234:5678:90AB:CDEF"); 
					return;
				}
			} else {
				// Validate the remote device type matches the selected one.
				if (localDevice.getXBeeProtocol() == XBeeProtocol.THREAD) {
					listener.setValidationError("Thread protocol only supports IPv6 addressing. Please, change the remote selection.");
					return;
				}
				if (!hasRemoteDevices(localDevice)) {
					listener.setValidationError("There are not remote devices discovered for the selected local device."); 
					return;
				}
				if (remoteDevice == null) {
					listener.setValidationError("You have to select a remote device."); 
					return;
				}
			}
			break;
		case 2:
			// Validate that a secondary local device is selected.
			if (remoteDevice == null) {
				listener.setValidationError("You have to select a second local device.");
				return;
			}
			// Validate that both local devices are not the same.
			if (localDevice.equals(remoteDevice)) {
				listener.setValidationError("You cannot select the same local device");
				return;
			}
			// Validate the protocol matches for both devices (XLR variants are compatible).
			if (localDevice.getXBeeProtocol() != remoteDevice.getXBeeProtocol() &&
					((localDevice.getXBeeProtocol() != XBeeProtocol.XLR && localDevice.getXBeeProtocol() != XBeeProtocol.XLR_MODULE) || 
							(remoteDevice.getXBeeProtocol() != XBeeProtocol.XLR && remoteDevice.getXBeeProtocol() != XBeeProtocol.XLR_MODULE))) {
				// Reached when the protocols differ and at least one side is neither XLR nor
				// XLR_MODULE. For example, XLR with XLR_MODULE passes, but XLR with RAW_802_15_4
				// fails.
				listener.setValidationError("Remote XBee device protocol must match local device one.");
				return;
			}
			default:
				break;
		}

		// Validation finished. Send signal to parent.
		listener.validateConfiguration();
	}

	/**
	 * Refreshes the local devices table.
	 */
	public final void refreshLocalDevices() {
		// Replaces the viewer input with the manager's current list of local devices.
		ArrayList<XBeeDevice> devices = XctungPlugin.getDefault().getXBeeDevicesManager().getLocalXbeeDevices();
		localDevicesViewer.setInput(devices);
	}

	/**
	 * Enables or disables the components of this panel that are enabled by the user to select devices.
	 * 
	 * <p>For example; combo boxes, tables, tool items, selection buttons, text fields, etc.</p>
	 * 
	 * @param enabled {@code true} to enable the controls, {@code false} to disable them.
	 * 
	 * @see Control#setEnabled(boolean)
	 */
	public final void setControlsEnabled(boolean enabled) {
		// SWT widgets throw when accessed after disposal, so a call during or after shutdown
		// returns without changing anything.
		if (this.localDevicesViewer.getTable().isDisposed())
			return;
		this.localDevicesViewer.getTable().setEnabled(enabled);
		// refreshItem is only created when refreshEnabled was true during initialize, so it may be
		// null.
		if (refreshItem != null)
			this.refreshItem.setEnabled(enabled);
		switch (mode) {
		case 1:
			if (enabled && localDevice != null) {
				// Discovery stays off unless a local device is selected and it supports node
				// discover.
				this.discoverItem.setEnabled(localDevice.supportsNodeDiscover());
			} else {
				discoverItem.setEnabled(false);
			}
			remoteTypeCombo.setEnabled(enabled);
			discoveredDevicesCombo.setEnabled(enabled);
			address16Text.setEnabled(enabled);
			address64Text.setEnabled(enabled);
			addressIpv6Text.setEnabled(enabled);
			break;
		case 2:
			secondaryDevicesViewer.getTable().setEnabled(enabled);
			break;
		case 0:
		default:
		}
	}

	/* Getters & setters */
	/**
	 * Gets the selected local device.
	 * 
	 * @return Selected local device, {@code null} if none or not valid.
	 */
	public final XBeeDevice getLocalDevice(){
		return localDevice;
	}

	/**
	 * Gets the selected remote device.
	 * 
	 * @return Selected remote device, {@code null} if none or not valid.
	 */
	public final XBeeDevice getRemoteDevice(){
		return remoteDevice;
	}

	/**
	 * Indicates whether a discovered remote device is selected.
	 * 
	 * @return {@code true} if a discovered remote device is selected, {@code false} otherwise.
	 */
	public final boolean isDiscoveredDeviceSelected(){
		// The conditional binds looser than ||, so this reads (mode 0 or 2) ? false : combo text.
		// remoteTypeCombo is only built for mode 1, and once setMode leaves mode 1 it refers to a
		// disposed widget, so it must not be read in modes 0 and 2.
		return mode == 0 ||
				mode == 2 ? 
						false : remoteTypeCombo.getText().equals("Discovered device");
	}

	/**
	 * Indicates whether the 16-bit address is selected.
	 * 
	 * @return {@code true} if a remote 16-bit is selected, {@code false} otherwise.
	 */
	public final boolean isSpecify16BitSelected(){
		return mode == 0 || mode == 2 ? false : remoteTypeCombo.getText().equals("Specify 16-bit address");
	}

	/**
	 * Indicates whether the 64-bit address is selected.
	 * 
	 * @return {@code true} if a remote 64-bit is selected, {@code false} otherwise.
	 */
	public final boolean isSpecify64BitSelected(){
		return mode == 0 || mode == 2 ? false : remoteTypeCombo.getText().equals("Specify 64-bit address");
	}

	/**
	 * Indicates whether the IPv6 address is selected.
	 * 
	 * @return {@code true} if a remote IPv6 is selected, {@code false} otherwise.
	 */
	public final boolean isSpecifyIpv6Selected(){
		return mode == 0 || mode == 2 ? false : remoteTypeCombo.getText().equals("Specify IPv6 address");
	}

	/**
	 * Gets the specified remote 16-bit address as String.
	 * 
	 * @return Specified remote 16-bit address, 
	 * {@code null} if not specified or not valid.
	 */
	public final String get16BitAddress(){
		return mode == 0 || mode == 2 ? null : address64Text.getText();
	}

	/**
	 * Gets the specified remote 64-bit address as String.
	 * 
	 * @return Specified remote 64-bit address, 
	 * {@code null} if not specified or not valid.
	 */
	public final String get64BitAddress(){
		return mode == 0 || mode == 2 ? null : address16Text.getText();
	}

	/**
	 * Gets the specified remote IPv6 address as String.
	 * 
	 * @return Specified remote IPv6 address, 
	 * {@code null} if not specified or not valid.
	 */
	public final String getIpv6Address(){
		return mode == 0 || mode == 2 ? null : addressIpv6Text.getText();
	}

	/**
	 * This method fills the {@code discoveredDevicesCombo} with the remote
	 * devices known for the selected local one.
	 * 
	 * @see #validateSelection()
	 * @see Combo
	 * @see DeviceSelectionPanel#hasRemoteDevices(XBeeDevice)
	 */
	final void populateRemoteDevices(){
		// Clean-up first.
		discoveredDevicesCombo.removeAll();
		discoveredDevicesCombo.setText("");

		// Get devices list.
		ArrayList<XBeeDevice> devices = XctungPlugin.getDefault().getXBeeDevicesManager().getRemoteXBeeDevices(localDevice);
		// A null list leaves the combo empty, without the placeholder entry.
		if (devices == null)
			return;

		// Fill the combo box.
		String option = null;
		for (XBeeDevice device:devices) {
			option = device.getAddressString() + " - " + device.getNodeIdentifier();
			// Each device is stored under its display string, so the selected entry maps back to
			// its device. Two devices with the same address and node identifier share one key, and
			// the later one wins.
			discoveredDevicesCombo.setData(option, device);
			discoveredDevicesCombo.add(option);
		}
		if (remoteTypeCombo.getText().equals("Discovered device")) {
			// The first discovered device is picked automatically only while the discovered option
			// is active. In the other address modes remoteDevice keeps whatever value it had.
			discoveredDevicesCombo.select(0);
			remoteDevice = (XBeeDevice)discoveredDevicesCombo.getData(discoveredDevicesCombo.getText());
		}
	}

	/**
	 * Checks whether the given device has remote devices.
	 * 
	 * @param device device to check if it has remote devices. 
	 * @return {@code true} if the device has remote devices, {@code false} otherwise.
	 */
	static boolean hasRemoteDevices(XBeeDevice device) {
		ArrayList<XBeeDevice> devices = XctungPlugin.getDefault().getXBeeDevicesManager().getRemoteXBeeDevices(device);
		// Null and empty lists both count as no remote devices.
		return devices != null && devices.size() > 0 ? true : false;
	}

	/**
	 * Sets the given local device as selected.
	 * 
	 * @param device Local device to be selected into the device selector panel.
	 */
	public final void selectLocalDevice(XBeeDevice device) {
		// Passing true for reveal scrolls the table so that the selected row is visible.
		localDevicesViewer.setSelection(new StructuredSelection(device), true);
	}

	/**
	 * Sets the specified 64-bit address in the destination address text field.
	 * <p>
	 * If the local selected device supports direct 64-bit addressing the panel
	 * mode will be set to specify 64-bit address.
	 * </p>
	 * 
	 * @param address64 Remote device 64-bit address.
	 * 
	 * @see #supports64BitAddressing(XBeeDevice)
	 * @see DeviceSelectionPanel#selectLocalDevice(XBeeDevice)
	 */
	public final void setAddress64(XBee64BitAddress address64) {
		// The text is set even when 64-bit addressing is unsupported; only the combo and field
		// states depend on support. address64 must not be null.
		address16Text.setText(address64.toString());

		if (localDevice != null && supports64BitAddressing(localDevice)) {
			// A programmatic select sends no selection event, so the enabled states are set
			// directly here.
			remoteTypeCombo.select(1);
			discoveredDevicesCombo.setEnabled(false);
			address64Text.setEnabled(false);
			address16Text.setEnabled(true); // 64-bit case.
			addressIpv6Text.setEnabled(false);
		}
	}

	/**
	 * Sets the specified 16-bit address in the destination address text field.
	 * <p>
	 * If the local selected device supports direct 16-bit addressing the panel
	 * mode will be set to specify 16-bit address.
	 * </p>
	 * 
	 * @param address16 Remote device 16-bit address.
	 * 
	 * @see #supports16BitAddressing(XBeeDevice)
	 * @see DeviceSelectionPanel#selectLocalDevice(XBeeDevice)
	 */
	public final void setAddress16(XBee16BitAddress address16) {
		// The text is set even when 16-bit addressing is unsupported. address16 must not be null.
		address64Text.setText(address16.toString());

		if (localDevice != null && supports16BitAddressing(localDevice)) {
			// A programmatic select sends no selection event, so the enabled states are set
			// directly here.
			remoteTypeCombo.select(2);
			discoveredDevicesCombo.setEnabled(false);
			address16Text.setEnabled(false);
			address64Text.setEnabled(true); // 16-bit case.
			addressIpv6Text.setEnabled(false);
		}
	}

	/**
	 * Indicates whether the given {@code XBeeDevice} supports direct 
	 * addressing of remote devices using their 64-bit address.
	 * 
	 * @param device {@code XBeeDevice} to check direct 64-bit addressing support.
	 * 
	 * @return {@code true} if the device supports direct addressing using 64-bit
	 *         address, {@code false} otherwise.
	 */
	private static boolean supports64BitAddressing(XBeeDevice device) {
		boolean supports64BitAddressing = true;
		// Direct 64-bit addressing is assumed for every protocol except XTEND, XC and THREAD.
		switch (device.getXBeeProtocol()) {
		case XTEND:
		case XC:
		case THREAD:
			supports64BitAddressing = false;
			break;
		default:
		}
		return supports64BitAddressing;
	}

	/**
	 * Indicates whether the given {@code XBeeDevice} supports direct 
	 * addressing of remote devices using their 16-bit address.
	 * 
	 * @param device {@code XBeeDevice} to check direct 16-bit addressing support.
	 * 
	 * @return {@code true} if the device supports direct addressing using 16-bit
	 *         address, {@code false} otherwise.
	 */
	static boolean supports16BitAddressing(XBeeDevice device) {
		boolean supports16BitAddressing = false;
		// Only RAW_802_15_4, XTEND and XC report direct 16-bit addressing.
		switch (device.getXBeeProtocol()) {
		case RAW_802_15_4:
		case XTEND:
		case XC:
			supports16BitAddressing = true;
			default:
		}
		return supports16BitAddressing;
	}

	/**
	 * Sets the mode of this panel that can be used to change its behavior depending on the needs.
	 * 
	 * <p>For example, for local selection only, allowing to select a remote device as well, two local devices, etc.</p> 
	 * 
	 * @param mode The new mode for this panel.
	 */
	public final void setMode(int mode) {
		// If old mode == new mode nothing to do.
		if (this.mode == mode)
			return;
		this.mode = mode;

		// Always clean the remote device when changing the mode.
		this.remoteDevice = null;

		// Remove the old mode panel.
		if (remotePanel != null && !remotePanel.isDisposed())
			remotePanel.dispose();

		// Configure the mode.
		switch (mode) {
		case 0:
			localSelectionPanel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
			if (toolBar != null && !toolBar.isDisposed())
				toolBar.setVisible(false);
			break;
		case 1:
			localSelectionPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
			buildRemoteSection();
			if (discoverItem == null) {
				discoverItem = new ToolItem(toolBar, 262144, 0);
				discoverItem.setImage(ImagesPalette.OBJ_16_SEARCH_NODES.getImage());
				discoverItem.setToolTipText("Discover remote devices");
				discoverItem.addSelectionListener(new DiscoverSelectionListener(this));
			}
			discoverItem.setEnabled(this.localDevice != null && this.localDevice.supportsNodeDiscover());
			if (toolBar != null && !toolBar.isDisposed())
				toolBar.setVisible(true);
			if (this.localDevice != null) {
				boolean hasRemotes = hasRemoteDevices(this.localDevice);
				if (hasRemotes) {
					populateRemoteDevices();
				} else {
					this.discoveredDevicesCombo.removeAll();
					this.discoveredDevicesCombo.add("No devices discovered");
					this.discoveredDevicesCombo.setText("No devices discovered");
				}
			}
			break;
		case 2:
			localSelectionPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
			buildSecondarySection();
			// Update the secondary section table.
			ArrayList<XBeeDevice> devices = XctungPlugin.getDefault().getXBeeDevicesManager().getLocalXbeeDevices();
			secondaryDevicesViewer.setInput(devices);
			if (toolBar != null && !toolBar.isDisposed())
				toolBar.setVisible(false);
			break;
		default:
		}

		// Lays the panel out again after a section was disposed or added, so the new section gets
		// its space.
		contentPanel.layout();
		// Validates again so the listener sees the result for the new mode, for example a missing
		// secondary device in mode 2.
		validateSelection();
	}

	/**
	 * Discovers the remote devices of the selected local device in the display thread.
	 */
	final void startDiscovery() {
		XctungPlugin.getStandardDisplay().asyncExec(new DeviceDiscoveryTask(this));
	}

	/**
	 * Runs the panel update task synchronously in the display thread.
	 */
	void updateInDisplayThread() {
		// syncExec blocks the caller until the runnable has run on the display thread, which is
		// where SWT widgets may be accessed.
		XctungPlugin.getStandardDisplay().syncExec(new DisplayUpdateRunnable(this));
	}

	/**
	 * Stores the selected local device, updates the remote section and
	 * notifies the listener.
	 * 
	 * @param device Selected local device, {@code null} if none.
	 */
	void onLocalDeviceSelected(XBeeDevice device) {
		this.localDevice = device;
		switch (mode) {
		case 1:
			// The remote choices belonged to the previous local device, so they are dropped here.
			// populateRemoteDevices may then set a new one.
			this.remoteDevice = null;
			if (this.localDevice != null) {
				this.discoverItem.setEnabled(device.supportsNodeDiscover());
				if (hasRemoteDevices(this.localDevice)) {
					populateRemoteDevices();
				} else {
					this.discoveredDevicesCombo.removeAll();
					this.discoveredDevicesCombo.add("No devices discovered");
					this.discoveredDevicesCombo.setText("No devices discovered");
				}
				break;
			}
			// Reached only when the device is null: discovery is disabled and the combo shows the
			// placeholder.
			this.discoverItem.setEnabled(false);
			this.discoveredDevicesCombo.removeAll();
			this.discoveredDevicesCombo.add("No devices discovered");
			this.discoveredDevicesCombo.setText("No devices discovered");
			break;
		default:
			break;
		}
		listener.localDeviceSelected(this.localDevice);
		validateSelection();
	}

	/**
	 * Stores the selected remote (or secondary local) device and validates the selection.
	 * 
	 * @param device Selected device, {@code null} if none.
	 */
	void onRemoteDeviceSelected(XBeeDevice device) {
		this.remoteDevice = device;
		validateSelection();
	}
}
