package com.pelviza.xctung.ui.configuration;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.managers.XBeeDevicesManager;
import com.pelviza.xctung.managers.XBeeFirmwaresManager;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.customization.ApplicationCustomization;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.uicomponents.providers.IControlHoverContentProvider;
import com.pelviza.xctung.uicomponents.widgets.TextHover;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.utils.TextUtils;

import org.eclipse.jface.text.IInformationControl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pushingpixels.trident.Timeline;
import org.pushingpixels.trident.Timeline.TimelineState;
import org.pushingpixels.trident.callback.TimelineCallbackAdapter;
import org.pushingpixels.trident.ease.Spline;

/**
 * This is the implementation of a Remote XBee device button, shown under its
 * local XBee button.
 * 
 * <p>
 * Its initial height is {@link #INIT_HEIGHT}.
 * </p>
 */
public class RemoteXBeeButton extends Composite implements ApplicationCustomization, IControlHoverContentProvider {

	/**
	 * APPLICATION_NAME comes from ApplicationCustomization. This suffix is appended to the
	 * firmware version when no description file is found.
	 */
	public static final String TEXT_FW_NOT_INSTALLED = " - Not found in " + APPLICATION_NAME; //$NON-NLS-1$
	public static final String TEXT_NOT_INITIALIZED = "Could not initialize device"; //$NON-NLS-1$

	// Constant.
	public static final int INIT_HEIGHT = 66;

	static final Color normalColor = ColorsPalette.DEVICE.getColor();
	static final Color highlightColor = ColorsPalette.DEVICE_HIGHLIGHT.getColor();

	private static final Color selectedColor = ColorsPalette.DEVICE_SELECTED_TEXTS_PANEL.getColor();

	// Variables.
	private Label hardwareImageLabel;
	private Label nameCaptionLabel;
	private CLabel nameLabel;
	private Label functionCaptionLabel;
	private CLabel functionLabel;
	private Label macCaptionLabel;
	private CLabel macLabel;
	private NewFirmwareIndicator newFirmwareIndicator;

	Composite contentComposite;
	private Composite detailsComposite;
	private ToolBar toolBar;
	private ToolItem removeToolItem;

	XBeeDevice xbeeDevice;

	/**
	 * Written on the UI thread and read by the hover thread after its pause.
	 */
	boolean hovering = false;
	boolean selected = false;

	boolean removing = false;

	boolean highlighted = false;

	XBeeDevicesManager devicesManager;
	private XBeeFirmwaresManager firmwaresManager;

	LocalXBeeButton localButton;

	Thread hoverThread;

	IInformationControl informationControl;

	/**
	 * Creates a new instance of {@code RemoteXBeeButton} on the given parent
	 * {@code Composite} with the given local button and the
	 * {@code XBeeDevice}.
	 * 
	 * @param parent
	 *            the parent {@code Composite}.
	 * @param localButton
	 *            the local XBee button where Remote XBee buttons are shown.
	 * @param xbeeDevice
	 *            the {@code XBeeDevice} associated with this button.
	 */
	public RemoteXBeeButton(Composite parent, LocalXBeeButton localButton, XBeeDevice xbeeDevice) {
		super(parent, SWT.NONE);

		this.localButton = localButton;
		this.xbeeDevice = xbeeDevice;
		devicesManager = XctungPlugin.getDefault().getXBeeDevicesManager();
		firmwaresManager = XctungPlugin.getDefault().getXBeeFirmwaresManager();

		// Store the XBee device object.
		this.setData(xbeeDevice);

		GridLayout gridLayout;
		gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 1;
		gridLayout.marginWidth = 10;
		this.setLayout(gridLayout);

		GridData data;
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = INIT_HEIGHT;
		this.setLayoutData(data);

		// Must run before createContents, which hands informationControl to the image label's
		// hover listener.
		this.createTextHover(this);

		// Add the dispose listener to this element to dispose the information control.
		this.addDisposeListener(new DisposeListener() {

			/*
			 *(non-Javadoc)
			 * @see org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
			 */
			@Override
			public void widgetDisposed(DisposeEvent e) {
				if (informationControl != null)
					informationControl.dispose();
			}
		});

		this.createContents();
	}

	/**
	 * Creates the widgets of this button.
	 */
	private void createContents() {

		// Adds a new composite to the current page.
		contentComposite = new Composite(this, SWT.NONE);
		contentComposite.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		GridLayout gridLayout;
		gridLayout = new GridLayout(3, false);
		contentComposite.setLayout(gridLayout);
		GridData data;
		data = new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1);
		contentComposite.setLayoutData(data);

		contentComposite.addMouseTrackListener(mouseTrackListener);
		contentComposite.addMouseListener(mouseListener);

		Cursor handCursor = XctungPlugin.getDefault().getHandCursor();
		contentComposite.setCursor(handCursor);
		contentComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		contentComposite.setBackground(normalColor);

		hardwareImageLabel = new Label(contentComposite, SWT.NONE);
		data = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		hardwareImageLabel.setLayoutData(data);

		boolean multipleNetworksSupported = false;
		// A null firmware means no description file exists for this device, and multiple networks
		// are then treated as unsupported.
		if (firmwaresManager.getXBeeFirmware(xbeeDevice) != null)
			multipleNetworksSupported = firmwaresManager.getXBeeFirmware(xbeeDevice).supportsMultipleNetworks();
		Image deviceImage = XBeePluginUI.getDefault().getXBeeDeviceImageDecorated48(xbeeDevice,
				multipleNetworksSupported);
		hardwareImageLabel.setImage(deviceImage);
		// Marker checked by getHoverContent. Only this label gets hover text; every other control
		// gets null.
		hardwareImageLabel.setData("ImageLabel"); //$NON-NLS-1$

		hardwareImageLabel.addMouseTrackListener(mouseTrackListener);
		hardwareImageLabel.addMouseListener(mouseListener);
		TextHover.addHoverListenerToControl(informationControl, hardwareImageLabel, this, 0);

		detailsComposite = new Composite(contentComposite, SWT.NONE);
		gridLayout = new GridLayout(3, false);
		gridLayout.marginHeight = 0;
		gridLayout.verticalSpacing = 5;
		detailsComposite.setLayout(gridLayout);
		data = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		detailsComposite.setLayoutData(data);
		detailsComposite.addMouseTrackListener(mouseTrackListener);
		detailsComposite.addMouseListener(mouseListener);

		nameCaptionLabel = new Label(detailsComposite, SWT.RIGHT);
		data = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		nameCaptionLabel.setLayoutData(data);
		nameCaptionLabel.setText("Name: "); //$NON-NLS-1$
		nameCaptionLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());

		nameLabel = new CLabel(detailsComposite, SWT.NONE);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		nameLabel.setLayoutData(data);
		nameLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		// With a firmware description file, the name is shown only if that firmware defines the NI
		// setting. Without one, it is shown unless the node identifier is "ERROR". Otherwise the
		// name label stays empty.
		if (firmwaresManager.getXBeeFirmware(xbeeDevice) != null) {
			// Sections with firmware description file
			if (firmwaresManager.getXBeeFirmware(xbeeDevice).getAtSetting("NI") != null)
				this.setName(xbeeDevice.getNodeIdentifier());
		} else if (!xbeeDevice.getNodeIdentifier().equals("ERROR"))
			// Firmware without description file
			this.setName(xbeeDevice.getNodeIdentifier());

		nameLabel.setMargins(0, 0, 0, 0);

		newFirmwareIndicator = new NewFirmwareIndicator(detailsComposite, xbeeDevice);

		functionCaptionLabel = new Label(detailsComposite, SWT.RIGHT);
		data = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		functionCaptionLabel.setLayoutData(data);
		functionCaptionLabel.setText("Function: "); //$NON-NLS-1$
		functionCaptionLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());

		functionLabel = new CLabel(detailsComposite, SWT.NONE);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		functionLabel.setLayoutData(data);
		functionLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		// An uninitialized device shows the error text even if a firmware description exists.
		if (!xbeeDevice.isInitialized()) {
			setFunction(TEXT_NOT_INITIALIZED);
		} else if (firmwaresManager.getXBeeFirmware(xbeeDevice) != null)
			// Sections with firmware description file
			this.setFunction(firmwaresManager.getXBeeFirmware(xbeeDevice).getFunction());
		else
			// Firmware without description file
			this.setFunction(xbeeDevice.getFirmwareVersion() + TEXT_FW_NOT_INSTALLED);
		functionLabel.setMargins(0, 0, 0, 0);

		macCaptionLabel = new Label(detailsComposite, SWT.RIGHT);
		data = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		macCaptionLabel.setLayoutData(data);
		macCaptionLabel.setText("MAC: "); //$NON-NLS-1$
		// Cellular modules show their address under an IMEI caption. The same rule is repeated in
		// setAddress.
		if (xbeeDevice.getXBeeProtocol() == XBeeProtocol.CELLULAR)
			macCaptionLabel.setText("IMEI: ");
		macCaptionLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());

		macLabel = new CLabel(detailsComposite, SWT.NONE);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		macLabel.setLayoutData(data);
		macLabel.setText(xbeeDevice.getAddressString());
		macLabel.setMargins(0, 0, 0, 0);
		macLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		// The new firmware indicator is left out, so pointer events on it do not highlight or
		// select this button or open its menu.
		for (Control labelControl : detailsComposite.getChildren()) {
			if (labelControl != newFirmwareIndicator) {
				labelControl.addMouseTrackListener(mouseTrackListener);
				labelControl.addMouseListener(mouseListener);
			}

		}

		toolBar = new ToolBar(contentComposite, SWT.FLAT);
		removeToolItem = new ToolItem(toolBar, SWT.FLAT);
		removeToolItem.setToolTipText("Remove this radio module from the list"); //$NON-NLS-1$
		removeToolItem.setImage(ImagesPalette.OBJ_24_DELETE.getImage());
		removeToolItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent switchEvent) {
				// From here on this button ignores left-click selection.
				removing = true;
				collapseRemoteButton();
			}
		});
		this.setBackground(normalColor);

		// Replaces INIT_HEIGHT with the content's preferred height plus 2. This is the start value
		// of the collapse animation.
		height = contentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y + 2;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Widget#setBackground(org.eclipse.swt.graphics.Color)
	 */
	@Override
	public void setBackground(Color color) {

		// The hover thread can reach this method through syncExec after the button has been
		// disposed.
		if (this.isDisposed())
			return;
		// Hidden while every child is recolored, then shown once all of them carry the new color.
		this.setVisible(false);
		contentComposite.setBackground(color);
		hardwareImageLabel.setBackground(color);

		if (detailsComposite != null) {
			detailsComposite.setBackground(color);
			for (Control c : detailsComposite.getChildren())
				c.setBackground(color);
		}

		toolBar.setBackground(color);
		this.setVisible(true);
	}

	/**
	 * Creates the text hover for the current page.
	 *
	 * @param parent
	 *            The parent composite where this hover will be shown.
	 */
	protected void createTextHover(Control parent) {
		// Created for the shell rather than as a child of this button, so the dispose listener in
		// the constructor releases it together with the button.
		informationControl = TextHover.getInformationControlCreator().createInformationControl(parent.getShell());
		// Maximum width and height of the hover.
		informationControl.setSizeConstraints(300, 600);
		informationControl.setForegroundColor(ColorsPalette.COLOR_BLACK.getColor());
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.uicomponents.providers.IControlHoverContentProvider#getHoverContent(org.eclipse.swt.widgets.Control)
	 */
	@Override
	public String getHoverContent(Control control) {
		XBeeFirmware xbeeFirmware;

		if (control instanceof Label && ((Label) control).getData() != null
				&& ((Label) control).getData().equals("ImageLabel")) {
			xbeeFirmware = firmwaresManager.getXBeeFirmware(xbeeDevice);
			StringBuilder builder = new StringBuilder();
			builder.append("<html>");
			// Module type and family are shown only when a firmware description file exists.
			if (xbeeFirmware != null) {
				builder.append("<b>Module type: &#09;</b>")
						.append(xbeeFirmware.getProductName())
						.append("<br>");
				builder.append("<b>Family: &#09;&#09;&#09;&#09;</b>")
						.append(xbeeFirmware.getFamilyName())
						.append("<br>");
			}
			builder.append("<b>Protocol: &#09;&#09;&#09;</b>")
					.append(xbeeDevice.getXBeeProtocol().getDescription())
					.append("<br>");
			builder.append("<b>Device type: &#09;</b>")
					.append(xbeeDevice.getDeviceType().getName())
					.append("<br>");
			builder.append("<b>Firmware: &#09;&#09;</b>");
			// Falls back to the version reported by the device, then to "Unknown", each followed
			// by the not-found suffix.
			if (xbeeFirmware != null)
				builder.append(xbeeFirmware.getFirmwareVersion());
			else if (xbeeDevice.getFirmwareVersion() != null)
				builder.append(xbeeDevice.getFirmwareVersion() + TEXT_FW_NOT_INSTALLED);
			else
				builder.append("Unknown" + TEXT_FW_NOT_INSTALLED);
			builder.append("<br>");
			builder.append("<b>Hardware: &#09;&#09;</b>");
			if (xbeeDevice.getHardwareVersion() != null)
				builder.append("0x" + HexUtils
						.integerToHexString(xbeeDevice.getHardwareVersion().getValue(), 1));
			else
				builder.append("Unknown");

			// The dual stack line appears only when the description file says the firmware
			// supports multiple networks.
			if (xbeeFirmware != null && xbeeFirmware.supportsMultipleNetworks()) {
				builder.append("<br>");
				builder.append("<b>Supports dual stack</b>");
			}
			builder.append("</html>");
			return builder.toString();
		}
		return null;
	}

	/**
	 * Sets whether or not this element is selected.
	 * 
	 * @param selected
	 *            {@code true} if this element is selected, {@code false}
	 *            otherwise.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		// Selecting replaces any highlight color currently shown.
		if (selected)
			this.setBackground(selectedColor);
		else
			this.setBackground(normalColor);
	}

	/**
	 * Returns whether or not this element is selected.
	 * 
	 * @return {@code true} if this element is selected, {@code false}
	 *         otherwise.
	 */
	public boolean isSelected() {
		return this.selected;
	}

	/**
	 * Sets the text of the name label.
	 * 
	 * @param name
	 *            The new name value.
	 */
	public void setName(String name) {
		nameLabel.setText(TextUtils.escapeAmpersands(name));
	}

	/**
	 * Returns the current name of this remote device.
	 * 
	 * @return The current name of this remote device.
	 */
	public String getDeviceName() {
		return nameLabel.getText();
	}

	/**
	 * Sets the text of the function label.
	 * 
	 * @param function
	 *            The new function value.
	 */
	public void setFunction(String function) {
		functionLabel.setText(TextUtils.escapeAmpersands(function));
	}

	/**
	 * Returns the current function of this remote device.
	 *
	 * @return The current function of this remote device.
	 */
	public String getFunction() {
		return functionLabel.getText();
	}

	/**
	 * Sets the text of the MAC label.
	 *
	 * @param address
	 *            The new MAC value.
	 */
	public void setAddress(String address) {
		macLabel.setText(address);
		// Resets the caption first so it always matches the device protocol.
		macCaptionLabel.setText("MAC: "); //$NON-NLS-1$
		if (xbeeDevice.getXBeeProtocol() == XBeeProtocol.CELLULAR)
			macCaptionLabel.setText("IMEI: ");
	}

	/**
	 * Returns the current MAC address of this remote device.
	 *
	 * @return The current MAC address of this remote device.
	 */
	public String getMAC() {
		return macLabel.getText();
	}

	/**
	 * Sets the new Hardware image.
	 * 
	 * @param image
	 *            The new Hardware image.
	 */
	public void setHardwareImage(Image image) {
		hardwareImageLabel.setImage(image);
	}

	/**
	 * Sets the visibility of the new firmware indicator.
	 * 
	 * @param visible
	 *            {@code true} if the new firmware indicator should be visible,
	 *            {@code false} to not show it.
	 */
	public void showNewFirmwareIndicator(boolean visible) {
		newFirmwareIndicator.setVisible(visible);
	}

	/**
	 * 
	 * Enable the new firmware indicator.
	 * 
	 * @param enable
	 *            Use {@code true} to enable the indicator, otherwise use
	 *            {@code false}.
	 */
	public void enableNewFirmwareIndicator(boolean enable) {
		newFirmwareIndicator.setEnabled(enable);
	}

	/**
	 * Returns the XBee device associated with this button.
	 * 
	 * @return the XBee device associated with this button.
	 */
	public XBeeDevice getXBeeDevice() {
		return xbeeDevice;
	}

	/**
	 * Delete animation and the current remote button.
	 */
	public void collapseRemoteButton() {

		// Disable remove device button.
		final RemoteXBeeButtonsComposite remotes = localButton.getRemoteXBeeButtonsComposite();
		final Composite parent = localButton.getParent();

		// All remove and search actions stay disabled during the collapse and are re-enabled in
		// the DONE step.
		removeToolItem.setEnabled(false);
		localButton.enableRemoveButton(false);
		localButton.enableSearchButton(false);
		remotes.enableRemoveButtons(false);
		final RemoteXBeeButton remoteButton = this;
		Timeline timeline = new Timeline(RemoteXBeeButton.this);
		// Trident sets this property by calling setHeight on the button at every pulse, so that
		// setter has to stay public and keep its name.
		timeline.addPropertyToInterpolate("height", this.height, 0); //$NON-NLS-1$
		timeline.setDuration(300);
		timeline.setEase(new Spline(1));
		// Captured once before the animation starts; every pulse and the final step compute from
		// these start values.
		final int actualHeight = remotes.getActualHeight();
		final int parentHeight = parent.getBounds().height;

		timeline.addCallback(new TimelineCallbackAdapter() {

			/**
			 * @see org.pushingpixels.trident.callback.TimelineCallbackAdapter#onTimelineStateChanged(org.pushingpixels.trident.Timeline.TimelineState,
			 *      org.pushingpixels.trident.Timeline.TimelineState, float, float)
			 */
			@Override
			public void onTimelineStateChanged(TimelineState oldState, final TimelineState newState, float durationFraction, float timelinePosition) {

				if (newState == TimelineState.DONE) {
					// SWT widgets may only be touched on the display thread. syncExec also blocks
					// the timeline thread until the layout is done.
					XctungPlugin.getStandardDisplay().syncExec(new Runnable() {

						@Override
						public void run() {
							remoteButton.setSize(0, 0);
							// Height has reached 0 here, so the full content height is taken off
							// both start sizes.
							int height = remoteButton.contentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y + 2;
							parent.setSize(new Point(parent.getSize().x, parentHeight - height));
							remotes.setHeight(actualHeight - height);
							parent.layout(true, true);
							localButton.enableRemoveButton(true);
							localButton.enableSearchButton(true);
							remotes.enableRemoveButtons(true);

							// Remove the remote device from the manager.
							devicesManager.removeRemoteXBeeDevice(localButton.getXBeeDevice(), xbeeDevice);

							remotes.setRemovingButton(false);
						}
					});
				}
			}

			/**
			 * @see org.pushingpixels.trident.callback.TimelineCallbackAdapter#onTimelinePulse(float,
			 *      float)
			 */
			@Override
			public void onTimelinePulse(float durationFraction, float timelinePosition) {
				XctungPlugin.getStandardDisplay().syncExec(new Runnable() {

					@Override
					public void run() {
						// The content height minus the current height is how far the button has
						// collapsed so far. The parent and the remote buttons composite shrink by
						// that amount from the sizes captured before play, so pulses never add up.
						// For content 64 and height 20, both shrink by 44.
						int height = remoteButton.contentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y + 2;
						parent.setSize(new Point(parent.getSize().x, parentHeight
								- (height - remoteButton.height)));
						remotes.setHeight(actualHeight - (height - remoteButton.height));
						parent.layout(true, true);
					}
				});
			}

		});
		// Marks the container as busy until the DONE step clears it, after the device has been
		// removed.
		remotes.setRemovingButton(true);
		timeline.play();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.swt.widgets.Control#computeSize(int, int, boolean)
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// The height hint is ignored. The parent layout always sees the current value of height,
		// which is what the collapse animation shrinks.
		return super.computeSize(wHint, this.height, changed);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.swt.widgets.Control#setBounds(int, int, int, int)
	 */
	@Override
	public void setBounds(int x, int y, int width, int height) {
		// Pins the button to the animated height and moves the content by the difference through
		// the top margin. With content 64 px tall and height 30, marginTop becomes -34, so the
		// content slides up and its top is clipped. At full height the margin is 0.
		int contentHeight = contentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y + 2;
		((GridLayout) this.getLayout()).marginTop = this.height - contentHeight;
		super.setBounds(x, y, width, this.height);
	}

	/**
	 * Returns the current button height.
	 * 
	 * @return The current button height.
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Sets the new height for this button.
	 * 
	 * @param height
	 *            The new height for this button.
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Method to enable the remove button.
	 * 
	 * @param enable
	 *            {@code true} to enable the button, {@code false} otherwise.
	 */
	public void enableRemoveButton(boolean enable) {
		removeToolItem.setEnabled(enable);
	}

	// Variables.
	int height = INIT_HEIGHT;

	/**
	 * The {@code MouseTrackListener} for this remote button.
	 */
	private MouseTrackAdapter mouseTrackListener = new MouseTrackAdapter() {
		public void mouseExit(MouseEvent e) {

			// Restore the normal color shortly after leaving, unless the mouse came back.
			if (hoverThread == null || !hoverThread.isAlive()) {
				// Moving between child controls fires an exit followed by an enter. The 70 ms
				// pause lets that enter set hovering again, so the color is restored only when the
				// mouse has really left. At most one such thread runs at a time.
				hoverThread = new Thread() {

					@Override
					public void run() {
						try {
							sleep(70);
						} catch (InterruptedException e) {
						}
						if (hovering)
							return;

						XctungPlugin.getStandardDisplay().syncExec(new Runnable() {

							@Override
							public void run() {
								// Selected and highlighted buttons keep their own color.
								if (!selected && !highlighted)
									setBackground(normalColor);
							}
						});

					}
				};

				hoverThread.start();
			}

			// Cleared after the thread starts; the thread reads it only after its pause.
			hovering = false;
		}

		public void mouseEnter(MouseEvent e) {

			// A selected button keeps its selected color on hover and does not mark itself as
			// hovering.
			if (selected)
				return;

			hovering = true;
			// Skips recoloring when the button is already highlighted, since each setBackground
			// hides and shows the whole button.
			if (contentComposite.getBackground().equals(highlightColor))
				return;

			setBackground(highlightColor);

		}
	};

	private MouseAdapter mouseListener = new MouseAdapter() {

		@Override
		public void mouseUp(final MouseEvent mouseEvent) {

			// Button 3 is the right mouse button in SWT.
			if (mouseEvent.button == 3) {// right click opens contex menu

				// A new menu is created on each right click, so the hidden one is disposed below.
				final RemoteXBeeButtonContextMenu menu = new RemoteXBeeButtonContextMenu(RemoteXBeeButton.this, RemoteXBeeButton.this);
				Point p = new Point(mouseEvent.x, mouseEvent.y);

				// Converts the click point from the clicked control's coordinates to display
				// coordinates for the menu.
				menu.setLocation(XctungPlugin.getStandardDisplay().map(((Control) mouseEvent.getSource()), null, p));

				menu.setVisible(true);
				menu.addMenuListener(new MenuListener() {

					/**
					 * @see org.eclipse.swt.events.MenuListener#menuShown(org.eclipse.swt.events.MenuEvent)
					 */
					@Override
					public void menuShown(MenuEvent menuEvent) {

					}

					/**
					 * @see org.eclipse.swt.events.MenuListener#menuHidden(org.eclipse.swt.events.MenuEvent)
					 */
					@Override
					public void menuHidden(final MenuEvent event) {

						Thread disposeThread = new Thread() {

							@Override
							public void run() {
								try {
									sleep(500);
								} catch (InterruptedException e) {
								}
								XctungPlugin.getStandardDisplay().syncExec(new Runnable() {

									@Override
									public void run() {
										((RemoteXBeeButtonContextMenu) event.getSource()).dispose();
									}
								});
							}
						};

						disposeThread.start();

					}
				});
			} else if (!removing && !localButton.isRemoving()) {// left click for
																// selecting the
																// device
				devicesManager.selectRemoteXBeeDevice((XBeeDevice) localButton.getData(),
						xbeeDevice);
			}
		}
	};

	/**
	 * Method to enable the highlighted button color.
	 */
	public void highlightButton() {
		this.highlighted = true;
		// The flag is set even when the highlight color is already shown, so the hover exit and
		// unHighlightButton see the right state.
		if (contentComposite.getBackground().equals(highlightColor))
			return;
		this.setBackground(highlightColor);
	}

	/**
	 * Method to disable the highlighted button color.
	 */
	public void unHighlightButton() {
		this.highlighted = false;
		// Restores the selected or normal color, skipping the recolor when that color is already
		// shown.
		if (isSelected() && !contentComposite.getBackground().equals(selectedColor))
			setBackground(selectedColor);
		else if (!isSelected() && !contentComposite.getBackground().equals(normalColor))
			setBackground(normalColor);
	}
}
