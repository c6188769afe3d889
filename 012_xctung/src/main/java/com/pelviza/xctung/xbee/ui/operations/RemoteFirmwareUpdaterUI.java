package com.pelviza.xctung.xbee.ui.operations;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.operations.RemoteFirmwareUpdater;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.dialogs.UpdateFirmwareDialog;
import com.pelviza.xctung.xbee.ui.preferences.FirmwareUpdatePreferencesManager;

import java.util.ArrayList;

/**
 * {@code RemoteFirmwareUpdater} UI wrapper. Delegates to a {@code RemoteFirmwareUpdater} from the
 * UI (Eclipse plugin) layer.
 * <p>Offers the logic needed to update a remote {@code XBeeDevice} firmware.</p>
 * 
 * @see com.pelviza.xctung.xbee.operations.RemoteFirmwareUpdater
 * @see com.pelviza.xbee.XBeeDevice
 */
public class RemoteFirmwareUpdaterUI {

	private RemoteFirmwareUpdater remoteFirmwareUpdater;

	/**
	 * Class constructor. Instantiates a new {@code RemoteFirmwareUpdater} object with the given 
	 * parameters.
	 * 
	 * @param device First device passed to the updater.
	 * @param device1 Second device passed to the updater.
	 * @param device2 Third device passed to the updater.
	 * @param devices List of devices passed to the updater.
	 * @param xbeeFirmware The firmware to update.
	 * @param dialog The dialog from which this updater is called. If {@code null}, this updater
	 *               will not expect the user to close the log console.
	 */
	public RemoteFirmwareUpdaterUI(XBeeDevice device, XBeeDevice device1, XBeeDevice device2, ArrayList<XBeeDevice> devices, XBeeFirmware xbeeFirmware, UpdateFirmwareDialog dialog) {
		// The timeout is read once here, so preference changes made later do not affect this
		// updater.
		final FirmwareUpdatePreferencesManager preferencesManager = 
				new FirmwareUpdatePreferencesManager(XBeePluginUI.getDefault().getPreferenceStore());
		// The three devices and the list are passed on in this order.
		remoteFirmwareUpdater = new RemoteFirmwareUpdater(device, device1, device2, devices, xbeeFirmware,
				preferencesManager.getRemoteFWUpdateTimeoutPreference(),
				dialog == null ? null : new OperationProgressHandler(dialog));
	}
	
	/**
	 * Performs the steps to do the remote firmware update.
	 * 
	 * @return {@code true} if the firmware was updated successfully, {@code false} otherwise.
	 */
	public boolean updateRemoteFirmware() {
		return remoteFirmwareUpdater.updateRemoteFirmware();
	}
	
	/**
	 * Returns whether the firmware transfer started or not.
	 * 
	 * @return {@code true} if the firmware transfer started, {@code false} otherwise.
	 */
	public boolean getTransferStarted() {
		return remoteFirmwareUpdater.getTransferStarted();
	}
}
