package com.pelviza.xctung;

import com.pelviza.xbee.XBeeDevice;

/**
 * Receives add, remove, selection and refresh events for devices. Events about a remote device
 * always carry the local master device it belongs to.
 */
public interface IXBeeDevicesListener {

	public void localDeviceAdded(XBeeDevice device);

	public void localDeviceRemoved(XBeeDevice device);

	public void remoteDeviceAdded(XBeeDevice master, XBeeDevice remote);

	public void remoteDeviceRemoved(XBeeDevice master, XBeeDevice remote);

	public void selectedLocalDevice(XBeeDevice device);

	public void selectedRemoteDevice(XBeeDevice master, XBeeDevice remote);

	public void refreshDeviceInfo(XBeeDevice master, XBeeDevice remote);

	/**
	 * Each boolean selects one group of module information to synchronize, so a call can refresh
	 * several groups at once.
	 */
	public void synchModuleInfo(XBeeDevice device, boolean hardware, boolean firmware, boolean information, boolean network, boolean reset);

	public void deviceRediscovered(XBeeDevice oldDevice, XBeeDevice newDevice);
	
	/**
	 * Indicates that the firmware update is about to start.
	 * 
	 * <p>Implementations should prepare the device to receive and process the firmware update.</p>
	 * 
	 * @return {@code true} to allow firmware update. {@code false} to avoid it.
	 */
	public boolean preUpdateFirmware(XBeeDevice device);
	
	/**
	 * Indicates the moment after the update process has finished.
	 */
	public void postUpdateFirmware(XBeeDevice device);

}
