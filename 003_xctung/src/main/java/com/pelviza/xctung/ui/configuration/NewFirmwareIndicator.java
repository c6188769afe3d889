/*
 * Shows a small clickable icon that offers a firmware update for one XBee device. The constructor
 * makes the indicator visible only when the firmwares manager reports new firmware for the device,
 * and enables it only when the device supports firmware updates. On mouse-up while enabled, the
 * handler switches to the configuration perspective if needed and makes this device the selection
 * in the devices manager. It then opens the update wizard on that selected device. Both overrides
 * store state and then re-lay out the parent so size changes take effect.
 */
package com.pelviza.xctung.ui.configuration;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.managers.XBeeDevicesManager;
import com.pelviza.xctung.managers.XBeeFirmwaresManager;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.wizards.UpdateFirmwareWizard;
import com.pelviza.xctung.xbee.XBeeAddon;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * An indicator control to provide information about new XBee radio firmware updates.
 *
 */
public class NewFirmwareIndicator extends Composite {

	// Variables.
	XBeeDevice device;
	private CLabel newFirmwareLabel;

	/**
	 * Looked up from the plugin on the first click instead of in the constructor.
	 */
	XBeeDevicesManager devicesManager;
	private XBeeFirmwaresManager firmwaresManager;

	/**
	 * Mirrors the last setEnabled value; the click handler returns early while it is false.
	 */
	boolean enabled = true;

	/**
	 * Default constructor.
	 * 
	 * @param parent The parent composite.
	 * @param device The XBee device to show the new firmware indicator for.
	 */
	public NewFirmwareIndicator(Composite parent, XBeeDevice device) {
		super(parent, SWT.NONE);

		// Rejected up front because the click handler and the firmware check both dereference the
		// device.
		if (device == null)
			throw new NullPointerException("XBee device cannot be null.");

		this.device = device;

		final NewFirmwareIndicator indicator = this;

		// Layout properties.
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);

		// Layout data.
		GridData gridData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		// Starts at the icon width; setVisible later replaces this hint with icon width plus 5, or
		// with 0.
		gridData.widthHint = ImagesPalette.OBJ_16_NEW_FIRMWARE.getImage().getImageData().width;
		setLayoutData(gridData);

		// Children paint with this composite's background, so the label has no background of its
		// own.
		setBackgroundMode(SWT.INHERIT_DEFAULT);

		// New firmware status.
		newFirmwareLabel = new CLabel(this, SWT.NONE);
		GridData firmwareData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		newFirmwareLabel.setLayoutData(firmwareData);
		newFirmwareLabel.setImage(ImagesPalette.OBJ_16_NEW_FIRMWARE.getImage());
		newFirmwareLabel.setToolTipText("There is new firmware available for this radio module.");
		// This 5-pixel left margin is the extra 5 that setVisible adds to the width hint, so a
		// 16-pixel icon gives a hint of 21.
		newFirmwareLabel.setMargins(5, 0, 0, 0);
		newFirmwareLabel.addMouseListener(new MouseListener() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Do nothing.
			}

			@Override
			public void mouseDown(MouseEvent e) {
				// Do nothing.
			}

			@Override
			public void mouseUp(MouseEvent e) {

				if (!indicator.enabled)
					return;

				// Selected XBee device in the devices manager.
				final XBeeDevice selectedXBeeDevice;

				// Check if active perspective is configuration perspective.
				if (!XctungPlugin.getActivePerspectiveID().equals("com.pelviza.xctung.perspectives.configurationPerspective"))
					// Switch to configuration perspective.
					XctungPlugin.executeCommand("com.pelviza.xctung.commands.switchPerspectiveCommand",
							"com.pelviza.xctung.commandParameters.perspectiveIDParameter",
							"com.pelviza.xctung.perspectives.configurationPerspective");

				if (devicesManager == null)
					devicesManager = XctungPlugin.getDefault().getXBeeDevicesManager();

				// Select XBee device.
				if ((selectedXBeeDevice = devicesManager.getSelectedXBeeDevice()) == null
						|| !selectedXBeeDevice.equals(indicator.device)) {
					// If nothing is selected, or another device is selected, this device is
					// selected as remote or local. A remote device is selected through its
					// interface, cast to XBeeDevice. If the same device is selected but its local
					// or remote state differs, it is selected again with the matching kind.
					if (indicator.device.isRemote())
						devicesManager.selectRemoteXBeeDevice((XBeeDevice) indicator.device.getXBeeInterface(),
								indicator.device);
					else
						devicesManager.selectLocalXBeeDevice(indicator.device);
				} else if (selectedXBeeDevice.isRemote() && !indicator.device.isRemote())
					devicesManager.selectLocalXBeeDevice(indicator.device);
				else if (!selectedXBeeDevice.isRemote() && indicator.device.isRemote())
					devicesManager.selectRemoteXBeeDevice(
							(XBeeDevice) indicator.device.getXBeeInterface(),
							indicator.device);

				// Update firmware wizard.
				WizardDialog dialog = new WizardDialog(XctungPlugin.getStandardDisplay().getActiveShell(),
						new UpdateFirmwareWizard(XctungPlugin.getDefault().getXBeeDevicesManager()
								.getSelectedXBeeDevice())) {

					@Override
					protected void createButtonsForButtonBar(Composite parent) {
						super.createButtonsForButtonBar(parent);
						// Runs after super has created the buttons, so the Finish button exists
						// and can be relabelled.
						getButton(IDialogConstants.FINISH_ID).setText("Update");
					}
				};
				dialog.open();
			}

		});

		// Check if this device has new firmware or not.
		if (firmwaresManager == null)
			firmwaresManager = XctungPlugin.getDefault().getXBeeFirmwaresManager();

		// Set visible.
		setVisible(firmwaresManager.hasNewFirmware(device));
		// Runs after setVisible, and swaps in the disabled icon when updates are not supported.
		setEnabled(XBeeAddon.isFirmwareUpdateSupported(device));
	}

	/**
	 * @see org.eclipse.swt.widgets.Control#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) {

		// Set the control width.
		if (visible)
			((GridData) getLayoutData()).widthHint = ImagesPalette.OBJ_16_NEW_FIRMWARE.getImage().getImageData().width + 5;
		else
			((GridData) getLayoutData()).widthHint = 0;

		// The width hint is set before this call, so a hidden indicator collapses to zero width
		// once the parent is laid out again.
		super.setVisible(visible);
		getParent().layout();
	}

	/**
	 * Overridden to keep the click gate and the enabled or disabled icon in step with the
	 * control's state.
	 */
	@Override
	public void setEnabled(boolean enabled) {

		// Set enabled state.
		this.enabled = enabled;

		// Set new firmware status label image.
		if (enabled)
			newFirmwareLabel.setImage(ImagesPalette.OBJ_16_NEW_FIRMWARE.getImage());
		else
			newFirmwareLabel.setImage(ImagesPalette.OBJ_16_NEW_FIRMWARE_DISABLED.getImage());

		super.setEnabled(enabled);
		// Re-lays out the parent after the icon swap.
		getParent().layout();
	}
}
