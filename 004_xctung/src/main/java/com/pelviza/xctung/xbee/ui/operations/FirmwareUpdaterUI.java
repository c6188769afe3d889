package com.pelviza.xctung.xbee.ui.operations;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeRegion;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;
import com.pelviza.xctung.xbee.ui.dialogs.UpdateFirmwareDialog;

/**
 * This class represents the implementation of UI and jobs for updating an
 * XBee device locally.
 * <p>It also provides the necessary methods to read required device values before the
 * update begins.</p>
 */
public class FirmwareUpdaterUI {
	
	// Variables.
	private FirmwareUpdater firmwareUpdater;
	
	/**
	 * Class constructor. Instantiates a new {@code FirmwareUpdaterUI} object with the given parameters.
	 * 
	 * @param xbeeDevice - The XBee device to update its firmware.
	 * @param updatingPort - The name of the port the device is connected to.
	 * @param firmware - The XBee firmware.
	 * @param dialog - The firmware dialog associated to use as progress monitor. It could be {@code null}.
	 */
	public FirmwareUpdaterUI(XBeeDevice xbeeDevice, String updatingPort,
			XBeeFirmware firmware, UpdateFirmwareDialog dialog) {
		// Without a dialog no progress listener is passed, so the updater reports nothing to the
		// UI.
		firmwareUpdater = new FirmwareUpdater(xbeeDevice, updatingPort, firmware,
				dialog == null ? null : new OperationProgressHandler(dialog));
	}
	
	/**
	 * Starts the process to update the local device firmware. 
	 * 
	 * @param closePort - {@code True} to close the port when finished updating, {@code false} otherwise.
	 * 
	 * @return {@code True} if firmware update process finished successfully, {@code false} if otherwise.
	 * @see #updateLocalFirmware(boolean, boolean)
	 */
	public boolean updateLocalFirmware(boolean closePort) {
		// This overload leaves the reboot choice to the updater's own one-argument method.
		return firmwareUpdater.updateLocalFirmware(closePort);
	}
	
	/**
	 * Starts the process to update the local device firmware. 
	 * 
	 * @param reboot - {@code True} to reboot the device after doing the updating process, {@code false} otherwise.
	 * @param closePort - {@code True} to close the port when finished updating, {@code false} otherwise.
	 * 
	 * @return {@code True} if firmware update process finished successfully, {@code false} if otherwise.
	 */
	public boolean updateLocalFirmware(boolean reboot, boolean closePort) {
		return firmwareUpdater.updateLocalFirmware(reboot, closePort);
	}

	/**
	 * Closes the COM port if it is open.
	 */
	public void closePort() {
		// Delegates to the updater, which owns the port.
		firmwareUpdater.closePort();
	}
	
	/**
	 * Obtains the update firmware process ID of the device.
	 * 
	 * @param xbeeDevice - The XBeeDevice whose update process ID is wanted.
	 * 
	 * @return The update firmware process ID of the XBeeDevice.
	 */
	public String getUpdateFirmwareProcessId(XBeeDevice xbeeDevice) {
		// The device argument is passed through and need not be the device given to the
		// constructor.
		return firmwareUpdater.getUpdateFirmwareProcessId(xbeeDevice);		
	}

	/**
	 * Obtains the region lock of the given firmware.
	 * 
	 * @param firmware - The firmware to get its region lock value.
	 * 
	 * @return The region lock of the firmware.
	 * 
	 * @see XBeeRegion
	 * @see XBeeFirmware
	 */
	public XBeeRegion getRegionLock(XBeeFirmware firmware) {
		// The lookup is delegated to the updater. The firmware argument need not be the one given
		// to the constructor.
		return firmwareUpdater.getRegionLock(firmware);
	}
}
