package com.pelviza.xctung.xbee.ui.operations;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeRegion;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.listeners.IPreferencesListener;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.dialogs.UpdateFirmwareDialog;
import com.pelviza.xctung.xbee.ui.preferences.FirmwareUpdatePreferencesManager;

/**
 * {@code FirmwareUpdater} UI wrapper. Delegates to a {@code FirmwareUpdater} from the
 * UI (Eclipse plugin) layer.
 * <p>Offers the logic needed to update a local or remote {@code XBeeDevice} firmware.</p>
 * 
 * @see com.pelviza.xctung.xbee.operations.FirmwareUpdater
 * @see com.pelviza.xbee.XBeeDevice
 */
public class FirmwareUpdaterUI {

	/**
	 * Built once in the constructor; every public method delegates to it.
	 */
	private FirmwareUpdater firmwareUpdater;
	
	/**
	 * Class constructor. Instantiates a new {@code FirmwareUpdater} object with the given
	 * parameters.
	 * 
	 * @param device The device to be updated.
	 * @param portName A String containing the port to which the XBee device is connected.
	 * @param firmware The firmware to update.
	 * @param dialog The {@code UpdateFirmwareDialog} dialog from which this updater is called. If
	 *               {@code null}, this updater will not expect the user to close the log console.
	 */
	public FirmwareUpdaterUI(XBeeDevice device, String portName, XBeeFirmware firmware, UpdateFirmwareDialog dialog) {
		// A null dialog gives the updater no progress handler; otherwise the handler takes the
		// dialog's progress monitor at construction.
		firmwareUpdater = new FirmwareUpdater(device, portName, firmware, dialog == null ? null : new OperationProgressHandler(dialog), getPreferencesListener());
	}
	
	/**
	 * Performs the steps to do the local firmware update, in an automatic or manual way.
	 * 
	 * <p>The manual update process is managed by the user.</p>
	 * 
	 * @param manually {@code true} for manual firmware update, {@code false} for automatic update.
	 * 
	 * @return {@code true} if the firmware was updated succesfully. {@code false} otherwise.
	 */
	public boolean updateLocalFirmware(boolean manually) {
		return firmwareUpdater.updateLocalFirmware(manually);
	}
	
	/**
	 * Closes the port that is used to update the local XBee firmware.
	 */
	public void closePort() {
		firmwareUpdater.closePort();
	}
	
	/**
	 * Returns the process ID of the given device.
	 * 
	 * @param device The device.
	 * 
	 * @return The process ID of the given device.
	 */
	public String getUpdateFirmwareProcessId(XBeeDevice device) {
		return firmwareUpdater.getUpdateFirmwareProcessId(device);
	}
	
	/**
	 * Retrieves the region lock from the given firmware.
	 * 
	 * @param firmware The firmware.
	 * 
	 * @return The firmware region lock.
	 */
	public XBeeRegion getRegionLock(XBeeFirmware firmware) {
		return firmwareUpdater.getRegionLock(firmware);
	}
	
	/**
	 * Returns the preferences listener implementation for this updater.
	 * 
	 * @return The preferences listener for this update (specifically the plugin one).
	 */
	private IPreferencesListener getPreferencesListener() {
		// A single manager over the plugin preference store is shared by every listener method,
		// and each getter asks it on every call, so values are never cached here.
		final FirmwareUpdatePreferencesManager preferencesManager = 
				new FirmwareUpdatePreferencesManager(XBeePluginUI.getDefault().getPreferenceStore());
		// The updater sees only this interface, so it reads and writes timeouts and the modem
		// warning flag without using the Eclipse preference store itself.
		return new IPreferencesListener() {

			@Override
			public int getDefaultRemoteFWUpdateTimeoutPreference() {
				return preferencesManager.getDefaultRemoteFWUpdateTimeoutPreference();
			}

			@Override
			public int getRemoteFWUpdateTimeoutPreference() {
				return preferencesManager.getRemoteFWUpdateTimeoutPreference();
			}

			@Override
			public void setRemoteFWUpdateTimeoutPreference(int timeout) {
				preferencesManager.setRemoteFWUpdateTimeoutPreference(timeout);
			}

			@Override
			public int getDefaultModemFWUpdateTimeoutPreference() {
				return preferencesManager.getDefaultModemFWUpdateTimeoutPreference();
			}

			@Override
			public int getModemFWUpdateTimeoutPreference() {
				return preferencesManager.getModemFWUpdateTimeoutPreference();
			}

			@Override
			public void setModemFWUpdateTimeoutPreference(int timeout) {
				preferencesManager.setModemFWUpdateTimeoutPreference(timeout);
			}

			@Override
			public boolean getDefaultShowWarningModemFWUpdatePreference() {
				return preferencesManager.getDefaultShowWarningModemFWUpdatePreference();
			}

			@Override
			public boolean getShowWarningModemFWUpdatePreference() {
				return preferencesManager.getShowWarningModemFWUpdatePreference();
			}

			@Override
			public void setShowWarningModemFWUpdatePreference(boolean show) {
				preferencesManager.setShowWarningModemFWUpdatePreference(show);
			}

			@Override
			public int getDefaultModemInitPreference() {
				return preferencesManager.getDefaultModemInitPreference();
			}

			@Override
			public int getModemInitTimePreference() {
				return preferencesManager.getModemInitTimePreference();
			}

			@Override
			public void setModemInitTimePreference(int time) {
				preferencesManager.setModemInitTimePreference(time);
			}
		};
	}
}
