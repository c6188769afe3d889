package com.pelviza.xctung.xbee.dialogs;

import java.util.ArrayList;

import com.pelviza.xbee.XBeeDevice;

/**
 * {@code Runnable} to notify a new discovered {@code XBee} device.
 */
class DeviceDiscoveredRunnable implements Runnable {

	// Variables.
	private XBeeDiscoveryDialog dialog;
	private final XBeeDevice device;
	
	/**
	 * Class constructor. Instantiates a new {@code DeviceDiscoveredRunnable} 
	 * with the given parameters.
	 * 
	 * @param dialog The discovery dialog.
	 * @param device A discovered {@code XBee} device.
	 */
	DeviceDiscoveredRunnable(XBeeDiscoveryDialog dialog, XBeeDevice device) {
		this.dialog = dialog;
		this.device = device;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// The list is created on first use if none exists yet.
		if (dialog.xbeeDevices == null) {
			dialog.xbeeDevices = new ArrayList<XBeeDevice>();
		}
		// Every new device counts as selected, matching the checkbox's initial state.
		dialog.xbeeDevices.add(device);
		// Read before the new row is created, hence the +1.
		int numDevice = dialog.devicesComposite.getChildren().length + 1;
		XBeeDiscoveryDialog.LocalDeviceControl localDeviceControl = dialog.new LocalDeviceControl(dialog.devicesComposite, device);
		// Rows × (height + 5), where 5 matches the list's vertical spacing. Three rows of 60 px
		// give 195.
		dialog.scrolledComposite.setMinHeight((dialog.devicesComposite.getChildren().length) * 
				(localDeviceControl.getPreferredHeight()+5));
		localDeviceControl.layout();
		// Relays out all descendants so the new row and scroll range take effect.
		dialog.scrolledComposite.getParent().layout(true, true);
		
		if (!dialog.selectAllButton.getEnabled()) {
			dialog.selectAllButton.setEnabled(true);
			dialog.deselectAllButton.setEnabled(true);
		}
		
		dialog.informationLabel.setText(numDevice + " device(s) found");
	}
}
