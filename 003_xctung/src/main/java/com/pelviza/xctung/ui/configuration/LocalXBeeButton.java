package com.pelviza.xctung.ui.configuration;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.managers.XBeeDevicesManager;
import com.pelviza.xctung.managers.XBeeFirmwaresManager;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.operations.RemoteXBeeDiscoverer;
import com.pelviza.xctung.xbee.ui.utils.TextUtils;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The button of a local XBee device in the devices view: its name, function,
 * port and MAC, the remove, search (discover remote devices) and
 * expand/collapse tools, and below it the {@link RemoteXBeeButtonsComposite}
 * with its remote devices.
 */
public class LocalXBeeButton extends Composite {

	// Constants.
	public static final String TEXT_FW_NOT_INSTALLED = RemoteXBeeButton.TEXT_FW_NOT_INSTALLED;

	private static final Color normalColor = ColorsPalette.DEVICE.getColor();
	private static final Color highlightColor = ColorsPalette.DEVICE_HIGHLIGHT.getColor();
	private static final Color selectedColor = ColorsPalette.DEVICE_SELECTED_TEXTS_PANEL.getColor();

	// Variables.
	private XBeeDevice xbeeDevice;

	private Composite contentComposite;
	private Label imageLabel;
	private CLabel nameLabel;
	private CLabel functionLabel;
	private CLabel portLabel;
	private Label macCaptionLabel;
	private CLabel macLabel;
	private ToolItem removeItem;
	private ToolItem searchItem;
	private ToolItem expandItem;

	private RemoteXBeeButtonsComposite remoteButtonsComposite;

	private boolean expanded = false;
	private boolean selected = false;
	private boolean highlighted = false;
	private boolean removing = false;

	private XBeeDevicesManager devicesManager;
	private XBeeFirmwaresManager firmwaresManager;

	/**
	 * Creates the button of the given local device in the given composite.
	 * 
	 * @param parent The composite of the local buttons.
	 * @param xbeeDevice The local device of this button.
	 */
	public LocalXBeeButton(LocalXBeeButtonsComposite parent, XBeeDevice xbeeDevice) {
		super(parent, SWT.NONE);
		this.xbeeDevice = xbeeDevice;
		devicesManager = XctungPlugin.getDefault().getXBeeDevicesManager();
		firmwaresManager = XctungPlugin.getDefault().getXBeeFirmwaresManager();
		setData(xbeeDevice);

		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 1;
		layout.verticalSpacing = 0;
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		createContents();

		remoteButtonsComposite = new RemoteXBeeButtonsComposite(this, this);
		remoteButtonsComposite.setHeight(0);
		remoteButtonsComposite.setVisible(false);
		((GridData) remoteButtonsComposite.getLayoutData()).exclude = true;

		refresh();
	}

	/**
	 * Creates the labels and tools of the button.
	 */
	private void createContents() {
		contentComposite = new Composite(this, SWT.NONE);
		contentComposite.setLayout(new GridLayout(3, false));
		contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		contentComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		contentComposite.setBackground(normalColor);
		contentComposite.setCursor(XctungPlugin.getDefault().getHandCursor());

		imageLabel = new Label(contentComposite, SWT.NONE);
		imageLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		Composite details = new Composite(contentComposite, SWT.NONE);
		GridLayout detailsLayout = new GridLayout(2, false);
		detailsLayout.marginHeight = 0;
		details.setLayout(detailsLayout);
		details.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		nameLabel = createField(details, "Name: ");
		functionLabel = createField(details, "Function: ");
		portLabel = createField(details, "Port: ");
		macLabel = createField(details, "MAC: ");
		macCaptionLabel = (Label) details.getChildren()[details.getChildren().length - 2];

		ToolBar toolBar = new ToolBar(contentComposite, SWT.FLAT | SWT.VERTICAL);
		toolBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		removeItem = new ToolItem(toolBar, SWT.PUSH);
		removeItem.setImage(ImagesPalette.OBJ_24_DELETE.getImage());
		removeItem.setToolTipText("Remove this radio module from the list");
		removeItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (expanded)
					collapseRemoteButtonsComposite(true, true);
				else
					collapseLocalButton();
			}
		});
		searchItem = new ToolItem(toolBar, SWT.PUSH);
		searchItem.setImage(ImagesPalette.TOOL_24_NETWORK_SEARCH.getImage());
		searchItem.setToolTipText("Discover radio modules in the same network");
		searchItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				discoverRemoteDevices();
			}
		});
		expandItem = new ToolItem(toolBar, SWT.PUSH);
		expandItem.setImage(ImagesPalette.OBJ_24_EXPAND.getImage());
		expandItem.setToolTipText("Show or hide the remote modules");
		expandItem.setEnabled(false);
		expandItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (expanded)
					collapseRemoteButtonsComposite(false, false);
				else
					expandRemoteButtonsComposite();
			}
		});

		MouseAdapter mouseListener = new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent event) {
				if (event.button == 3) {
					LocalXBeeButtonContextMenu menu = new LocalXBeeButtonContextMenu((Control) event.getSource(), LocalXBeeButton.this);
					menu.setLocation(XctungPlugin.getStandardDisplay().map((Control) event.getSource(), null, new Point(event.x, event.y)));
					menu.setVisible(true);
				} else if (!removing) {
					devicesManager.selectLocalXBeeDevice(xbeeDevice);
				}
			}
		};
		contentComposite.addMouseListener(mouseListener);
		imageLabel.addMouseListener(mouseListener);
		details.addMouseListener(mouseListener);
		for (Control control : details.getChildren())
			control.addMouseListener(mouseListener);
	}

	/**
	 * Creates a caption and a value label in the given composite.
	 * 
	 * @return The value label.
	 */
	private CLabel createField(Composite parent, String caption) {
		Label captionLabel = new Label(parent, SWT.RIGHT);
		captionLabel.setText(caption);
		captionLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		captionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		CLabel valueLabel = new CLabel(parent, SWT.NONE);
		valueLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		valueLabel.setMargins(0, 0, 0, 0);
		valueLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return valueLabel;
	}

	/**
	 * Shows the current information of the device: image, name, function,
	 * port and address.
	 */
	public void refresh() {
		boolean multipleNetworks = firmwaresManager.getXBeeFirmware(xbeeDevice) != null
				&& firmwaresManager.getXBeeFirmware(xbeeDevice).supportsMultipleNetworks();
		imageLabel.setImage(XBeePluginUI.getDefault().getXBeeDeviceImageDecorated48(xbeeDevice, multipleNetworks));
		// The name and function follow the same rules as the remote buttons.
		String name = "";
		if (firmwaresManager.getXBeeFirmware(xbeeDevice) != null) {
			if (firmwaresManager.getXBeeFirmware(xbeeDevice).getAtSetting("NI") != null)
				name = xbeeDevice.getNodeIdentifier();
		} else if (!"ERROR".equals(xbeeDevice.getNodeIdentifier()))
			name = xbeeDevice.getNodeIdentifier();
		nameLabel.setText(TextUtils.escapeAmpersands(name == null ? "" : name));
		if (firmwaresManager.getXBeeFirmware(xbeeDevice) != null)
			functionLabel.setText(TextUtils.escapeAmpersands(firmwaresManager.getXBeeFirmware(xbeeDevice).getFunction()));
		else
			functionLabel.setText(TextUtils.escapeAmpersands(xbeeDevice.getFirmwareVersion() + TEXT_FW_NOT_INSTALLED));
		String port = "";
		if (xbeeDevice.getXBeeInterface() instanceof AbstractXBeeSerialPort) {
			AbstractXBeeSerialPort serialPort = (AbstractXBeeSerialPort) xbeeDevice.getXBeeInterface();
			port = serialPort.getPort() + " - " + serialPort.getPortParameters().baudrate + "/"
					+ serialPort.getPortParameters().dataBits + "/" + serialPort.getPortParameters().parity + "/"
					+ serialPort.getPortParameters().stopBits + "/" + serialPort.getPortParameters().flowControl
					+ " - " + xbeeDevice.getMode();
		}
		portLabel.setText(port);
		macCaptionLabel.setText(xbeeDevice.getXBeeProtocol() == XBeeProtocol.CELLULAR ? "IMEI: " : "MAC: ");
		macLabel.setText(xbeeDevice.getAddressString());
		layout(true, true);
	}

	/**
	 * Discovers the remote devices of this local device and adds them to the
	 * devices manager.
	 */
	private void discoverRemoteDevices() {
		ArrayList<XBeeDevice> remotes = devicesManager.getRemoteXBeeDevices(xbeeDevice);
		ArrayList<XBeeDevice> discovered = new RemoteXBeeDiscoverer(xbeeDevice, remotes).discoverDevices();
		if (discovered == null)
			return;
		for (XBeeDevice remote : discovered)
			devicesManager.addRemoteXBeeDevice(xbeeDevice, remote);
		if (discovered.size() > 0 && !expanded)
			expandRemoteButtonsComposite();
	}

	/**
	 * Shows the remote buttons composite.
	 */
	public void expandRemoteButtonsComposite() {
		expanded = true;
		expandItem.setImage(ImagesPalette.OBJ_24_COLLAPSE.getImage());
		((GridData) remoteButtonsComposite.getLayoutData()).exclude = false;
		remoteButtonsComposite.setVisible(true);
		remoteButtonsComposite.setHeight(remoteButtonsComposite.getActualHeight());
		relayout();
	}

	/**
	 * Hides the remote buttons composite.
	 * 
	 * @param clearRemotes {@code true} to remove the remote devices afterwards.
	 * @param removeLocal {@code true} to remove this local device afterwards.
	 */
	public void collapseRemoteButtonsComposite(boolean clearRemotes, boolean removeLocal) {
		expanded = false;
		expandItem.setImage(ImagesPalette.OBJ_24_EXPAND.getImage());
		remoteButtonsComposite.setHeight(0);
		remoteButtonsComposite.setVisible(false);
		((GridData) remoteButtonsComposite.getLayoutData()).exclude = true;
		if (clearRemotes)
			devicesManager.clearRemoteXBeeDevices(xbeeDevice);
		relayout();
		if (removeLocal)
			collapseLocalButton();
	}

	/**
	 * Removes this local device (and so this button) from the list.
	 */
	public void collapseLocalButton() {
		removing = true;
		devicesManager.removeLocalXBeeDevice(xbeeDevice);
	}

	/**
	 * Lays the buttons out again after a size change.
	 */
	private void relayout() {
		getParent().layout(true, true);
		getParent().setBounds(getParent().getBounds());
	}

	/**
	 * Returns the height the button needs, with its remote buttons when
	 * expanded.
	 * 
	 * @return The needed height.
	 */
	public int getActualHeight() {
		int height = contentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y + 2;
		if (expanded)
			height += remoteButtonsComposite.getActualHeight();
		return height;
	}

	/**
	 * Sets whether this button is selected.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		setColor(selected ? selectedColor : highlighted ? highlightColor : normalColor);
	}

	/**
	 * Returns whether this button is selected.
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Highlights this button (search match).
	 */
	public void highlightButton() {
		highlighted = true;
		setColor(highlightColor);
	}

	/**
	 * Removes the highlight of this button.
	 */
	public void unHighlightButton() {
		highlighted = false;
		setColor(selected ? selectedColor : normalColor);
	}

	/**
	 * Paints the content of the button with the given color.
	 */
	private void setColor(Color color) {
		if (isDisposed())
			return;
		contentComposite.setBackground(color);
	}

	/**
	 * Returns the XBee device of this button.
	 */
	public XBeeDevice getXBeeDevice() {
		return xbeeDevice;
	}

	/**
	 * Returns the shown MAC (or IMEI) address.
	 */
	public String getMAC() {
		return macLabel.getText();
	}

	/**
	 * Returns the shown function.
	 */
	public String getFunction() {
		return functionLabel.getText();
	}

	/**
	 * Returns the shown port information.
	 */
	public String getPortInfo() {
		return portLabel.getText();
	}

	/**
	 * Returns the shown name.
	 */
	public String getDeviceName() {
		return nameLabel.getText();
	}

	/**
	 * Returns the composite of the remote buttons.
	 */
	public RemoteXBeeButtonsComposite getRemoteXBeeButtonsComposite() {
		return remoteButtonsComposite;
	}

	/**
	 * Returns the remote buttons of this local button.
	 */
	public ArrayList<RemoteXBeeButton> getRemoteButtons() {
		return remoteButtonsComposite.getRemoteButtons();
	}

	/**
	 * Returns whether the remote buttons are shown.
	 */
	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Returns whether this button is being removed.
	 */
	public boolean isRemoving() {
		return removing;
	}

	/**
	 * Enables the expand/collapse tool.
	 */
	public void enableExpandCollapseButton(boolean enable) {
		expandItem.setEnabled(enable);
	}

	/**
	 * Enables the remove tool.
	 */
	public void enableRemoveButton(boolean enable) {
		removeItem.setEnabled(enable);
	}

	/**
	 * Enables the search (discover remote devices) tool.
	 */
	public void enableSearchButton(boolean enable) {
		searchItem.setEnabled(enable);
	}
}
