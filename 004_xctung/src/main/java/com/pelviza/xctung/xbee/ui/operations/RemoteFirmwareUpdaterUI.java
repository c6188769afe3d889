package com.pelviza.xctung.xbee.ui.operations;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.operations.RemoteFirmwareUpdater;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.dialogs.UpdateFirmwareDialog;
import com.pelviza.xctung.xbee.ui.preferences.FirmwareUpdatePreferencesManager;

import java.io.File;
import java.util.ArrayList;

/**
 * This class represents the implementation of UI and jobs for updating local and remote 
 * XBee firmware devices when firmware files are provided.
 */
public class RemoteFirmwareUpdaterUI {

	// Variables.
	private RemoteFirmwareUpdater remoteFirmwareUpdater;
	
	/**
	 * Instantiates a new {@code RemoteFirmwareUpdaterUI} object with the given parameters for updating
	 * firmware on remote devices.
	 * 
	 * <p>The timeout for remote update firmware operations is read from the preferences.</p>
	 * 
	 * @param localDevice - The <b>local</b> XBee device to use for update process on remote nodes.
	 * @param parentDevice - The parent device of the remote device.
	 * @param remoteDevice - The remote device to update.
	 * @param xbeeDevices - One or more remote nodes to update their firmware.
	 * @param xbuFirmware - Firmware to apply.
	 * @param dialog - The firmware dialog associated to use as progress monitor. It could be {@code null}.
	 */
	public RemoteFirmwareUpdaterUI(XBeeDevice localDevice, XBeeDevice parentDevice, XBeeDevice remoteDevice,
			ArrayList<XBeeDevice> xbeeDevices, XBeeFirmware xbuFirmware, UpdateFirmwareDialog dialog) {
		// The timeout preference is read once here, so later preference changes do not affect this
		// instance.
		FirmwareUpdatePreferencesManager preferencesManager = new FirmwareUpdatePreferencesManager(
				XBeePluginUI.getDefault().getPreferenceStore());
		
		// Without a dialog no progress listener is passed, so progress and log calls are not
		// shown.
		remoteFirmwareUpdater = new RemoteFirmwareUpdater(localDevice, parentDevice, remoteDevice,
				xbeeDevices, xbuFirmware, preferencesManager.getRemoteFWUpdateTimeoutPreference(),
				dialog == null ? null : new OperationProgressHandler(dialog));
	}
	
	/**
	 * Instantiates a new {@code RemoteFirmwareUpdaterUI} object with the given parameters for updating
	 * firmware on remote devices.
	 * 
	 * <p>The timeout for remote update firmware operations is read from the preferences.</p>
	 * 
	 * @param localDevice - The <b>local</b> XBee device to use for update process on remote nodes.
	 * @param deviceToUpdate - The remote device to update.
	 * @param firmwarePackage - Firmware package file.
	 * @param dialog - The firmware dialog associated to use as progress monitor. It could be {@code null}.
	 */
	public RemoteFirmwareUpdaterUI(XBeeDevice localDevice, XBeeDevice deviceToUpdate, File firmwarePackage,
			UpdateFirmwareDialog dialog) {
		FirmwareUpdatePreferencesManager preferencesManager = new FirmwareUpdatePreferencesManager(
				XBeePluginUI.getDefault().getPreferenceStore());
		
		// Takes the same timeout and listener rule as the other constructor, with a package file
		// instead of a firmware object.
		remoteFirmwareUpdater = new RemoteFirmwareUpdater(localDevice, deviceToUpdate, firmwarePackage,
				preferencesManager.getRemoteFWUpdateTimeoutPreference(),
				dialog == null ? null : new OperationProgressHandler(dialog));
	}
	
	/**
	 * Starts the process to update the remote device firmware.
	 * 
	 * @return {@code True} if the firmware updating process finished successfully,
	 *          {@code false} if otherwise.
	 */
	public boolean updateRemoteFirmware() {
		// Runs on the calling thread. Progress is pushed to the dialog through syncExec, so
		// calling this from the UI thread would block that thread until the update ends.
		return remoteFirmwareUpdater.updateRemoteFirmware();
	}
	
	/**
	 * Starts the process to update the remote device file system.
	 * 
	 * @return {@code True} if the file system updating process finished successfully,
	 *          {@code false} if otherwise.
	 */
	public boolean updateRemoteFileSystem() {
		// Uses the same updater, timeout and listener as the firmware update.
		return remoteFirmwareUpdater.updateRemoteFileSystem();
	}

	/**
	 * Returns whether the transfer has started.
	 *
	 * @return {@code true} if the transfer has started.
	 */
	public boolean getTransferStarted() {
		// Reflects the updater's state, so it is meaningful during or after an update call.
		return this.remoteFirmwareUpdater.getTransferStarted();
	}
}
