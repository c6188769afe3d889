package com.pelviza.xctung.ui.tools.devices;

import com.pelviza.xbee.XBeeDevice;

/**
 * Reports the device location and its validated status.
 */
public interface DeviceSelectionCallback {

	/**
	 * Receives the local device chosen in the selection panel.
	 */
	public void localDeviceSelected(XBeeDevice localDevice);
	
	public boolean isDeviceSupported(XBeeDevice device);
	
	public void validateConfiguration();
	
	public void setValidationError(String error);
	
}
