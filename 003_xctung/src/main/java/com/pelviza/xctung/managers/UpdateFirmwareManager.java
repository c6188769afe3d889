package com.pelviza.xctung.managers;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.ui.configuration.LocalXBeeButton;
import com.pelviza.xctung.ui.preferences.GeneralPreferencesManager;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.models.FirmwareUpdaterTexts;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;
import com.pelviza.xctung.xbee.ui.dialogs.UpdateFirmwareDialog;
import com.pelviza.xctung.xbee.ui.operations.FirmwareUpdaterUI;
import com.pelviza.xctung.xbee.ui.operations.RemoteFirmwareUpdaterUI;
import com.pelviza.xctung.xbee.ui.operations.XBeeConfigurationUI;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;

/**
 * Drives local, remote and file-system updates through progress dialogs. It uses shared fields for
 * the current dialog, the result and the remote updater, so updates run one at a time per
 * instance.
 */
public class UpdateFirmwareManager implements FirmwareUpdaterTexts {
	public final static String TITLE_UPDATING_FW = "Updating radio firmware";
	public final static String TITLE_UPDATING_REMOTE_FW = "Updating remote radio firmware";
	public final static String TITLE_UPDATING_REMOTE_FILESYSTEM = "Updating remote file system";
	public final static String TITLE_RECOVERING_FW = "Recovering radio module";
	public final static String TASK_REDISCOVER_RADIO = "Re-discovering radio module...";
	public final static String FW_UPDATE_PROCESS_ID = "Firmware Update for {0}";
	public final static String ERROR_TITLE_PORT_CONFIGURATION = "Error reconfiguring port";
	public final static String ERROR_REDISCOVER = "Could not re-discover the radio module.";
	public final static String ERROR_PORT_CONFIGURATION_ADD = "\n\nRadio module has been updated, but you must add it again.";
	
	private XBeeDevicesManager xBeeDevicesManager = null;
	private XBeeFirmwaresManager firmwaresManager = null;
	private ConfigurationPerspectiveManager configurationPerspectiveManager = null;
	
	/**
	 * Written inside the dialog runnables and read after dialog.run returns. Each run resets it
	 * first.
	 */
	boolean succeeded = false;
	String errorMessages;
	// dialog to be associated with the plug-in progress dialog
	UpdateFirmwareDialog dialog = null;
	/**
	 * Kept after the run so updateRemoteFirmware can ask whether the transfer had started.
	 */
	RemoteFirmwareUpdaterUI remoteUpdater = null;
	
	protected GeneralPreferencesManager preferencesManager;
	
	/**
	 * Updates the firmware in the provided device.
	 * 
	 * @param device
	 *            The XBee device to which perform the update.
	 * @param portName
	 *            Serial port used to perform the firmware update.
	 * @param firmware
	 *            The XBee firmware to which perform the update.
	 * @param text
	 *            The title of the update window.
	 * @param settings
	 *            The old settings to write after the update.
	 * 
	 * @return {@code true} if the firmware was updated successfully,
	 *         {@code false} otherwise.
	 * 
	 * @see #updateFirmware(XBeeDevice, String, XBeeFirmware, String,
	 *      ArrayList, boolean)
	 * @see #updateFirmware(XBeeDevice, String, XBeeFirmware, String,
	 *      ArrayList, boolean, boolean)
	 * @see #updateRemoteFileSystem(XBeeDevice, XBeeDevice, File, String)
	 */
	public boolean updateFirmware(XBeeDevice device, String portName,
			XBeeFirmware firmware, String text, ArrayList settings) {
		return updateFirmware(device, portName, firmware, text, settings, true,
				true, false);
	}

	/**
	 * Updates the firmware in the provided device.
	 * 
	 * @param device
	 *            The XBee device to which perform the update.
	 * @param portName
	 *            Serial port used to perform the firmware update.
	 * @param firmware
	 *            The XBee firmware to which perform the update.
	 * @param text
	 *            The title of the update window.
	 * @param settings
	 *            The old settings to write after the update.
	 * @param keepSettings
	 *            Passed to the local firmware updater.
	 * 
	 * @return {@code true} if the firmware was updated successfully,
	 *          {@code false} otherwise.
	 * 
	 * @see #updateFirmware(XBeeDevice, String, XBeeFirmware, String,
	 *      ArrayList)
	 * @see #updateFirmware(XBeeDevice, String, XBeeFirmware, String,
	 *      ArrayList, boolean, boolean)
	 * @see #updateRemoteFileSystem(XBeeDevice, XBeeDevice, File, String)
	 */
	public boolean updateFirmware(XBeeDevice device, String portName,
			XBeeFirmware firmware, String text, ArrayList settings,
			boolean keepSettings) {
		return updateFirmware(device, portName, firmware, text, settings, true,
				true, keepSettings);
	}

	/**
	 * Updates the firmware in the provided device.
	 * 
	 * @param device
	 *            The XBee device to which perform the update.
	 * @param portName
	 *            Serial port used to perform the firmware update.
	 * @param firmware
	 *            The XBee firmware to which perform the update.
	 * @param text
	 *            The title of the update window.
	 * @param settings
	 *            The old settings to write after the update.
	 * @param loadFirmware
	 *            {@code true} to automatically load the new firmware in the
	 *            main firmware tree. {@code false} otherwise.
	 * @param showSuccess
	 *          {@code true} if show success message should appear after the
	 *          firmware updated successfully, {@code false} otherwise.
	 *            
	 * @return {@code true} if the firmware was updated successfully,
	 *          {@code false} otherwise.
	 * 
	 * @see #updateFirmware(XBeeDevice, String, XBeeFirmware, String,
	 *      ArrayList)
	 * @see #updateFirmware(XBeeDevice, String, XBeeFirmware, String,
	 *      ArrayList, boolean)
	 * @see #updateRemoteFileSystem(XBeeDevice, XBeeDevice, File, String)
	 */
	public boolean updateFirmware(XBeeDevice device, String portName,
			XBeeFirmware firmware, String text, ArrayList settings,
			boolean loadFirmware, boolean showSuccess) {
		return updateFirmware(device, portName, firmware, text, settings,
				loadFirmware, showSuccess, false);
	}

	/**
	 * Updates the firmware in the provided device.
	 * 
	 * @param xbeeDevice
	 *            The XBee device to which perform the update.
	 * @param portName
	 *            Serial port used to perform the firmware update.
	 * @param firmware
	 *            The XBee firmware to which perform the update.
	 * @param text
	 *            The title of the update window.
	 * @param settings
	 *            The old settings to write after the update.
	 * @param loadFirmware
	 *            {@code true} to automatically load the new firmware in the
	 *            main firmware tree. {@code false} otherwise.
	 * @param showSuccess
	 *            {@code true} to show a success message when the update is
	 *            finished. {@code false} otherwise.
	 * @param keepSettings
	 *            Passed to the local firmware updater.
	 * 
	 * @return {@code true} if the firmware was updated successfully,
	 *          {@code false} otherwise.
	 * 
	 * @see #updateFirmware(XBeeDevice, String, XBeeFirmware, String,
	 *      ArrayList)
	 * @see #updateFirmware(XBeeDevice, String, XBeeFirmware, String,
	 *      ArrayList, boolean)
	 * @see #updateRemoteFileSystem(XBeeDevice, XBeeDevice, File, String)
	 */
	public boolean updateFirmware(XBeeDevice xbeeDevice, String portName,
			XBeeFirmware firmware, String text, ArrayList settings,
			boolean loadFirmware, boolean showSuccess, boolean keepSettings) {
		if (!validateFirmware(xbeeDevice, firmware))
			return false;
		
		try {
			// If cloning throws, the original firmware object is used and the serial-interface
			// question is skipped.
			firmware = firmware.cloneFirmware();
			if (!firmware.hasSerialInterface()) {
				boolean update = XctungPlugin.openQuestion(
						"Firmware will not have serial interface",
						"The firmware you are about to flash does not have serial interface, "
						+ "thus it will not be configurable using serial connection. "
						+ "You can however configure it from a local device and update its "
						+ "firmware using the recovery tool.\n\n"
						+ "Do you want to continue?");
				if (!update)
					return false;
			}
		} catch (CloneNotSupportedException e1) {
			// Ignore.
		}

		// No device given, update using only the port.
		if (xbeeDevice == null) {
			// The port-only path skips the process check, rediscovery and settings restore. It
			// shows the success message regardless of showSuccess, and closes the dialog only on
			// success. The dialog here is the one created by runFirmwareUpdate.
			boolean success = runFirmwareUpdate(xbeeDevice, portName, firmware,
					text, keepSettings);

			dialog.setFinished();
			if (success) {
				dialog.addLogLine("        Radio firmware has been updated successfully.");
				dialog.getProgressMonitor().beginTask(
						"Firmware updated successfully", IProgressMonitor.UNKNOWN);
				XctungPlugin.openInformation("Firmware updated successfully",
						"Radio firmware has been updated successfully.");
				dialog.close();
			}
			return success;
			
		}
		
		// Check if there are any running connection processes.
		List<String> processes = XBeeAddon.getXBeeConnectionsManager()
				.getRunningProcesses(xbeeDevice);
		// Running process names are joined for the question, so ["A", "B"] becomes "A, B".
		if (processes != null && processes.size() > 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < processes.size(); i++) {
				sb.append(processes.get(i));
				if (i != processes.size() - 1)
					sb.append(", ");
			}
			boolean stop = XctungPlugin.openQuestion("Stop running processes?",
					NLS.bind("In order to perform the firmware update, already running processes "
							+ "corresponding with this device will be stopped ({0}). This means "
							+ "the data that it contains may be lost.\n\nDo you want to continue?",
							sb.toString()));
			if (!stop)
				return false;
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice,
					null, true);
		}
		
		// If preparation fails, the update stops before any port parameters are captured.
		if (!getDevicesManager().prepareFirmwareUpdate(xbeeDevice))
			return false;

		// Requires the device's interface to be an AbstractXBeeSerialPort. Its parameters are
		// captured before the update, which runs with a null port name.
		AbstractXBeeSerialPort port = (AbstractXBeeSerialPort) xbeeDevice
				.getXBeeInterface();
		// Obtain the port parameters as the API module is going to be
		// discovered again after the update.
		XBeeSerialPortParameters portParameters = port.getPortParameters();
		// Run the firmware update process.
		boolean success = runFirmwareUpdate(xbeeDevice, null, firmware, text,
				keepSettings);
		// On failure the port goes back to the parameters captured before the update. A failure to
		// do so only shows an error.
		if (!success) {
			try {
				// Restore default port parameters.
				getDevicesManager().changePortConfiguration(xbeeDevice,
						portParameters);
			} catch (XBeeException xe) {
				XctungPlugin.openError(ERROR_TITLE_PORT_CONFIGURATION,
						"Could not reconfigure the serial port after the update > "
								+ xe.getMessage());
			}
			return false;
		}

		// -1 means the guard time was not changed. Both the rediscovery-failure path and the
		// success path restore it only when this value differs.
		int timeWaited = -1;
		XBeeFirmware oldFirmware = null;
		try {
			// Despite its name, this holds the firmware just flashed. Its serial settings are
			// tried first by reDiscoverDevice.
			oldFirmware = firmware.cloneFirmware();
		} catch (CloneNotSupportedException cnse) {
			// Do nothing.
		}

		try {
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			// Do nothing.
		}

		if (preferencesManager == null)
			preferencesManager = XctungPlugin.getDefault()
					.getGeneralPreferencesManager();

		// If the guard time is lower than the default one, use the default value.
		if (preferencesManager.getGeneralGuardTimePreference() < preferencesManager
				.getDefaultGeneralGuardTimePreference()) {
			// While rediscovering and rewriting settings, a guard time below the default is raised
			// to the default, both in the preferences and in XBee. The user's value is kept in
			// timeWaited.
			timeWaited = preferencesManager.getGeneralGuardTimePreference();
			preferencesManager
					.setGeneralGuardTimePreference(preferencesManager
							.getDefaultGeneralGuardTimePreference());
			XBee.setGuardTime(preferencesManager
					.getDefaultGeneralGuardTimePreference());
		}

		// Rediscover the local device.
		dialog.getProgressMonitor().beginTask(TASK_REDISCOVER_RADIO,
				IProgressMonitor.UNKNOWN);
		dialog.getProgressMonitor().subTask("");
		dialog.addLogText("- " + TASK_REDISCOVER_RADIO + " ");
		XBeeDevice device = reDiscoverDevice(xbeeDevice, portParameters,
				oldFirmware, dialog);

		// Check if the device could not be re-discovered.
		if (device == null) {
			// Only a local device is removed from the device list when it cannot be rediscovered.
			if (!xbeeDevice.isRemote())
				getDevicesManager().removeLocalXBeeDevice(xbeeDevice);
			dialog.addLogLine("[ERROR]");
			dialog.addLogLine("        " + ERROR_REDISCOVER
					+ ERROR_PORT_CONFIGURATION_ADD);

			XctungPlugin.openError(ERROR_TITLE_PORT_CONFIGURATION,
					ERROR_REDISCOVER + ERROR_PORT_CONFIGURATION_ADD);
			dialog.setFinished();
			// Restore previous guard time.
			if (timeWaited != -1) {
				preferencesManager.setGeneralGuardTimePreference(timeWaited);
				XBee.setGuardTime(timeWaited);
			}
			return false;
		} else {
			dialog.addLogLine("[OK]");
		}

		// Write old settings.
		if (settings != null) {
			// Apply a guard time to get ready some modules (e.g. XLR).
			long sleepTime = 500;
			// XLR and XLR_DM modules get 2000 ms before settings are written; others get 500 ms.
			if (device.getXBeeProtocol() == XBeeProtocol.XLR
					|| device.getXBeeProtocol() == XBeeProtocol.XLR_DM)
				sleepTime = 2000;
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				// Do nothing.
			}
			String error = writeOldSettings(device, settings);
			if (error == null)
				dialog.addLogLine("[OK]");
			else {
				dialog.addLogLine("[ERROR]");
				dialog.addLogLine("   " + error);
			}
		}

		// Restore previous guard time.
		if (timeWaited != -1) {
			preferencesManager.setGeneralGuardTimePreference(timeWaited);
			XBee.setGuardTime(timeWaited);
		}

		if (loadFirmware) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// Do nothing.
			}
			// Load the firmware in the tree.
			dialog.getProgressMonitor().beginTask("Loading radio firmware...",
					IProgressMonitor.UNKNOWN);
			dialog.getProgressMonitor().subTask("");
			dialog.setAnimation(3);
			dialog.addLogText("- Loading radio firmware... ");
			getConfigurationPerspectiveManager().refreshPerspective(dialog);
			dialog.addLogLine("[OK]");
		}

		// Update the device information in the tree.
		getDevicesManager().refreshDeviceInfo(device);

		dialog.setFinished();
		dialog.addLogLine("        Radio firmware has been updated successfully.");
		dialog.getProgressMonitor().beginTask("Firmware updated successfully",
				IProgressMonitor.UNKNOWN);
		getDevicesManager().onFirmwareUpdated(device);
		
		if (showSuccess)
			XctungPlugin.openInformation("Firmware updated successfully",
					"Radio firmware has been updated successfully.");
		dialog.close();
		return true;
	}
	
	/**
	 * Updates the firmware of the provided device remotely using the given
	 * local XBee device.
	 * 
	 * @param localXBeeDevice
	 *            The local XBee device.
	 * @param remoteXBeeDevice
	 *            The remote device to which perform the update.
	 * @param targetDeviceRef
	 *            The device reference given to the remote updater.
	 * @param xbeeFirmware
	 *            The XBee firmware to which perform the update.
	 * @param text
	 *            The title of the update window.
	 * @param settings
	 *            The old settings to write after the update.
	 * 
	 * @return {@code true} if the firmware was updated successfully,
	 *          {@code false} otherwise.
	 * 
	 * @see #updateFirmware(XBeeDevice, String, XBeeFirmware, String,
	 *      ArrayList)
	 * @see #updateFirmware(XBeeDevice, String, XBeeFirmware, String,
	 *      ArrayList, boolean)
	 * @see #updateFirmware(XBeeDevice, String, XBeeFirmware, String,
	 *      ArrayList, boolean, boolean)
	 * @see #updateRemoteFileSystem(XBeeDevice, XBeeDevice, File, String)
	 */
	public boolean updateRemoteFirmware(XBeeDevice localXBeeDevice,
			XBeeDevice remoteXBeeDevice, XBeeDevice targetDeviceRef,
			XBeeFirmware xbeeFirmware, String text, ArrayList settings) {
		return updateRemoteFirmware(localXBeeDevice, remoteXBeeDevice,
				targetDeviceRef, xbeeFirmware, text, settings, true, true);
	}

	/**
	 * Updates the firmware of the provided device remotely using the given
	 * local XBee device.
	 * 
	 * @param localXBeeDevice
	 *            The local XBee device.
	 * @param targetXBeeDevice
	 *            The remote device to which perform the update.
	 * @param targetDeviceRef
	 *            The device reference given to the remote updater.
	 * @param xbeeFirmware
	 *            The XBee firmware to which perform the update.
	 * @param text
	 *            The title of the update window.
	 * @param settings
	 *            The old settings to write after the update.
	 * @param loadFirmware
	 *            {@code true} to automatically load the new firmware in the main 
	 *          firmware tree. {@code false} otherwise.
	 * @param showSuccess
	 *            {@code true} to show a success message when the update is
	 *            finished. {@code false} otherwise.
	 * 
	 * @return {@code true} if the firmware was updated successfully,
	 *           {@code false} otherwise.
	 * 
	 * @see #updateFirmware(XBeeDevice, String, XBeeFirmware, String,
	 *      ArrayList)
	 * @see #updateFirmware(XBeeDevice, String, XBeeFirmware, String,
	 *      ArrayList, boolean)
	 * @see #updateFirmware(XBeeDevice, String, XBeeFirmware, String,
	 *      ArrayList, boolean, boolean)
	 * @see #updateRemoteFileSystem(XBeeDevice, XBeeDevice, File, String)
	 */
	public boolean updateRemoteFirmware(XBeeDevice localXBeeDevice,
			XBeeDevice targetXBeeDevice, XBeeDevice targetDeviceRef,
			XBeeFirmware xbeeFirmware, String text, ArrayList settings,
			boolean loadFirmware, boolean showSuccess) {
		XBeeFirmware firmware = xbeeFirmware;

		if (!validateFirmware(targetXBeeDevice, firmware))
			return false;
		
		// Check if protocol change.
		boolean protocolChange = false;
		// The hardware version string is parsed as hex. A protocol change means the protocol
		// derived from that hardware version and the new firmware version differs from the
		// device's current protocol.
		int hvInt = ByteUtils.byteArrayToInt(HexUtils
				.hexStringToByteArray(targetXBeeDevice.getHardwareVersionString()));
		if (targetXBeeDevice.getXBeeProtocol() != XBeeProtocol.determineProtocol(
				HardwareVersion.get(hvInt), firmware.getFirmwareVersion())) {
			protocolChange = true;
			if (!XctungPlugin.openQuestion("Protocol change",
					"The firmware you are flashing to the remote radio will "
					+ "change its protocol. This means that the remote device "
					+ "will not be longer accessible from the local radio "
					+ "attached to your computer and you will lose communication "
					+ "with it.\n\nAre you sure you want to continue?"))
				return false;
		}
		
		// Check if the remote device to be flashed is also in the list of
		// local devices.
		for (XBeeDevice localDevice: getDevicesManager().getLocalXbeeDevices()) {
			// Only the first matching local instance is collapsed. The user must accept its
			// removal to continue.
			if (localDevice.equals(targetXBeeDevice)) {
				boolean remove = XctungPlugin.openQuestion(
						"Remove local instance?",
						"The remote radio module you are flashing is also "
						+ "present as a local module in the list of devices. "
						+ "Flashing it remotelly will remove the local instance "
						+ "and you will need to add it again manually.\n\n"
						+ "Are you sure you want to continue?");
				if (!remove)
					return false;
				LocalXBeeButton lxbb = getConfigurationPerspectiveManager().
						getLocalButton(localDevice);
				if (lxbb.isExpanded())
					lxbb.collapseRemoteButtonsComposite(true, true);
				else
					lxbb.collapseLocalButton();
				break;
			}
		}
		
		// The XLR confirmation checks the local device's protocol, not the target's.
		if (!confirmXlrUpdate(localXBeeDevice))
			return false;
		
		try {
			// The process name bound here must match the one passed to every disconnectDevice call
			// below, on success and failure alike. If connecting throws, the method returns before
			// any dialog exists.
			XBeeAddon.getXBeeConnectionsManager()
					.connectDevice(localXBeeDevice,
							NLS.bind("Remote Firmware Update for {0}",
									targetXBeeDevice.getAddressString()));
		} catch (Exception e) {
			return false;
		}

		boolean success = runRemoteUpdate(localXBeeDevice, targetXBeeDevice,
				targetDeviceRef, firmware, text);
		if (success) {
			// After a protocol change the target is unreachable, so all remotes are dropped.
			// Resync, settings restore and firmware reload are skipped.
			if (protocolChange)
				getDevicesManager().removeAllRemotes(targetXBeeDevice);
			else {
				// Update the remote device information.
				dialog.getProgressMonitor().beginTask(
						"Re-synchronizing radio module...", IProgressMonitor.UNKNOWN);
				dialog.getProgressMonitor().subTask("");
				dialog.addLogText("- Re-synchronizing radio module information... ");
				boolean refreshed = false;
				boolean timeout = false;
				long initMillis = System.currentTimeMillis();
				// Retries with no pause until the resync succeeds and both versions are known, or
				// 30000 ms (30 s) have passed since the first attempt. At least one attempt is
				// always made.
				while (!refreshed && !timeout) {
					refreshed = getDevicesManager().resyncDeviceInfo(
									targetXBeeDevice,
									true, 
									dialog) 
							&& targetXBeeDevice.getHardwareVersionString() != null
							&& targetXBeeDevice.getFirmwareVersion() != null;
					timeout = System.currentTimeMillis() - initMillis >= 30000;
				}
				
				if (!refreshed) {
					dialog.addLogLine("[ERROR]");
					dialog.addLogLine("        Could not communicate with the remote device after the "
							+ "firmware update. Possible reasons are:\n\n"
							+ "    - The module has not joined the network yet.\n"
							+ "    - The module has joined a different network.\n"
							+ "    - The new firmware could be an end device and it is sleeping.");
					dialog.setFinished();
					getDevicesManager().removeAllRemotes(targetXBeeDevice);
					
					XctungPlugin.openError("Error communicating with the device",
							"Could not communicate with the remote device after the "
							+ "firmware update. Possible reasons are:\n\n"
							+ "    - The module has not joined the network yet.\n"
							+ "    - The module has joined a different network.\n"
							+ "    - The new firmware could be an end device and it is sleeping.");
					XBeeAddon.getXBeeConnectionsManager().disconnectDevice(
							localXBeeDevice,
							NLS.bind("Remote Firmware Update for {0}",
									targetXBeeDevice.getAddressString()), false);
					return false;
				}
				
				dialog.addLogLine("[OK]");
				
				// The firmware entry is replaced after resync. writeOldSettings looks up the
				// firmware for this device and writes nothing if no entry exists.
				getFirmwaresManager().removeXBeeFirmware(targetXBeeDevice);
				getFirmwaresManager().addXBeeFirmware(targetXBeeDevice);
				
				// Write old settings.
				if (settings != null) {
					// Apply a guard time to get ready some modules (e.g. XLR).
					long sleepTime = 500;
					if (targetXBeeDevice.getXBeeProtocol() == XBeeProtocol.XLR
							|| targetXBeeDevice.getXBeeProtocol() == XBeeProtocol.XLR_DM)
						sleepTime = 2000;
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						// Do nothing.
					}
					String error = writeOldSettings(targetXBeeDevice, settings);
					if (error == null)
						dialog.addLogLine("[OK]");
					else {
						dialog.addLogLine("[ERROR]");
						dialog.addLogLine(error);
					}
				}
				
				
				if (loadFirmware) {
					// Load the firmware in the tree.
					dialog.getProgressMonitor().beginTask("Loading radio firmware...",
							IProgressMonitor.UNKNOWN);
					dialog.setAnimation(3);
					dialog.addLogText("- Loading radio firmware... ");
					getConfigurationPerspectiveManager().refreshPerspective(dialog);
					dialog.addLogLine("[OK]");
				}
				
				getDevicesManager().refreshDeviceInfo(targetXBeeDevice);
			}
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(
					localXBeeDevice,
					NLS.bind("Remote Firmware Update for {0}",
							targetXBeeDevice.getAddressString()), false);
			dialog.setFinished();
			dialog.addLogLine("        Radio firmware has been updated successfully.");
			dialog.getProgressMonitor().beginTask("Firmware updated successfully",
					IProgressMonitor.UNKNOWN);
			
			if (showSuccess)
				XctungPlugin.openInformation("Firmware updated successfully",
						"Radio firmware has been updated successfully.");
			dialog.close();
		} else {
			// The warning and the removal of remotes happen only once a transfer had started.
			// Earlier failures just disconnect, and the dialog is not closed here.
			if (remoteUpdater != null && remoteUpdater.getTransferStarted()) {
				dialog.setFinished();
				getDevicesManager().removeAllRemotes(targetXBeeDevice);
				XctungPlugin.openWarning("Error updating the radio firmware",
						"Remote firmware update didn't finish correctly. "
						+ "You will need to recover the remote module manually.");
			}
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(
					localXBeeDevice,
					NLS.bind("Remote Firmware Update for {0}",
							targetXBeeDevice.getAddressString()), false);
		}
		return success;
	}
	
	/**
	 * Updates the file system in the provided device remotely using the given
	 * local XBee device.
	 * 
	 * @param localXBeeDevice
	 *            The local XBee device.
	 * @param remoteXBeeDevice
	 *            The remote device to which perform the update.
	 * @param fileSystemFile
	 *            The file system image file.
	 * @param windowTitle
	 *            The window title.
	 * 
	 * @return {@code true} if the file system was updated successfully,
	 *          {@code false} otherwise.
	 * 
	 * @see #updateFirmware(XBeeDevice, String, XBeeFirmware, String,
	 *      ArrayList)
	 * @see #updateFirmware(XBeeDevice, String, XBeeFirmware, String,
	 *      ArrayList, boolean)
	 * @see #updateFirmware(XBeeDevice, String, XBeeFirmware, String,
	 *      ArrayList, boolean, boolean)
	 */
	public boolean updateRemoteFileSystem(XBeeDevice localXBeeDevice,
			XBeeDevice remoteXBeeDevice, File fileSystemFile,
			String windowTitle){
		try {
			XBeeAddon.getXBeeConnectionsManager().connectDevice(
					localXBeeDevice,
					NLS.bind("Remote File System Update for {0}", remoteXBeeDevice
							.getAddressString()));
		} catch (Exception e) {
			return false;
		}
		succeeded = false;
		// The local device is connected before the dialog opens and disconnected after it
		// finishes. The dialog is closed whatever the result.
		dialog = new UpdateFirmwareDialog(
				XctungPlugin.getStandardDisplay().getActiveShell(), windowTitle);
		try {
			dialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) {
					remoteUpdater = new RemoteFirmwareUpdaterUI(
							localXBeeDevice, remoteXBeeDevice,
							fileSystemFile, dialog);
					succeeded = remoteUpdater.updateRemoteFileSystem();
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(
					localXBeeDevice,
					NLS.bind("Remote File System Update for {0}",
							remoteXBeeDevice.getAddressString()), false);
			return false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(
					localXBeeDevice,
					NLS.bind("Remote File System Update for {0}",
							remoteXBeeDevice.getAddressString()), false);
			return false;
		}
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice(
				localXBeeDevice,
				NLS.bind("Remote File System Update for {0}",
						remoteXBeeDevice.getAddressString()), false);
		dialog.setFinished();
		if (succeeded) {
			dialog.addLogLine("        File system has been updated successfully.");
			dialog.getProgressMonitor().beginTask("File system updated successfully",
					IProgressMonitor.UNKNOWN);
			XctungPlugin.openInformation("File system updated successfully",
					"File system has been updated successfully.");
		}
		else
			XctungPlugin.openWarning("Error updating the file system",
					"Remote file system update didn't finish correctly.");
		
		dialog.close();
		return succeeded;
	}

	/*
	 * Runs the firmware update of the provided local device using the given
	 * parameters. This method is supposed to be invoked in an UI Thread.
	 */
	private boolean runFirmwareUpdate(final XBeeDevice device,
			final String portName, XBeeFirmware firmware, String windowTitle,
			boolean keepSettings) {
		succeeded = false;
		dialog = new UpdateFirmwareDialog(XctungPlugin.getStandardDisplay()
				.getActiveShell(), windowTitle);
		try {
			dialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) {
					// XLR devices with a device object are flashed through
					// RemoteFirmwareUpdaterUI, with the device as local, target and reference and
					// an empty remote list. Other devices, or no device at all, use
					// FirmwareUpdaterUI.
					if (device != null && (device.getXBeeProtocol() == XBeeProtocol.XLR
							|| device.getXBeeProtocol() == XBeeProtocol.XLR_DM)) {
						// Ask for confirmation as the XLR update may take a long time.
						if (!confirmXlrUpdate(device)) {
							succeeded = false;
							return;
						}
						
						XBeeMode modeBeforeUpdate = device.getMode();
						boolean connected = false;
						// Connect device.
						try {
							XBeeAddon.getXBeeConnectionsManager().connectDevice(
									device,
									NLS.bind(FW_UPDATE_PROCESS_ID,
											device.getAddressString()));
							connected = true;
							// The XLR route needs API mode. A device in AT mode gets AP set to the
							// API id, and an AT error status aborts before any transfer.
							if (modeBeforeUpdate == XBeeMode.AT) {
								ATCommandStatus status = XBeeConfigurationUI.setParameter(
										device, "AP",
										String.valueOf(XBeeMode.API.getID()));
								if (status != ATCommandStatus.OK) {
									XBeePluginUI.openError(
											"Error updating the radio firmware",
											status.getDescription());
									succeeded = false;
									XBeeAddon.getXBeeConnectionsManager().disconnectDevice(
											device,
											NLS.bind(FW_UPDATE_PROCESS_ID,
													device.getAddressString()), false);
									return;
								}
								device.setMode(XBeeMode.API);
							}
						} catch (Exception e) {
							succeeded = false;
							XBeePluginUI.openError("Error updating the radio firmware", e.getMessage());
							if (connected)
								XBeeAddon.getXBeeConnectionsManager().disconnectDevice(
										device,
										NLS.bind(FW_UPDATE_PROCESS_ID,
												device.getAddressString()), false);
							return;
						}
						
						remoteUpdater = new RemoteFirmwareUpdaterUI(
								device, device, device,
								new ArrayList(0), 
								firmware, dialog);
						succeeded = remoteUpdater.updateRemoteFirmware();
						// On failure, AP is set back to the previous mode id and any error from
						// that is ignored.
						if (!succeeded) {
							try {
								XBeeConfigurationUI.setParameter(
										device, "AP",
										String.valueOf(modeBeforeUpdate.getID()));
							} catch (Exception e) {}
						}
						// The cached mode is reset to AT even after a successful update.
						if (modeBeforeUpdate == XBeeMode.AT) {
							device.setMode(modeBeforeUpdate);
						}
						// Disconnect device.
						XBeeAddon.getXBeeConnectionsManager().disconnectDevice(
								device,
								NLS.bind(FW_UPDATE_PROCESS_ID,
										device.getAddressString()), false);
						return;
					}
					
					final FirmwareUpdaterUI firmwareUpdater = new FirmwareUpdaterUI(device,
							portName, firmware, dialog);
					// The port is closed after the update whatever the result.
					succeeded = firmwareUpdater.updateLocalFirmware(false, keepSettings);
					firmwareUpdater.closePort();
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			return false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}

		return succeeded;
	}

	/*
	 * Runs the remote firmware update of the provided device using the given
	 * local XBee device. This method is supposed to be invoked in an UI Thread.
	 */
	private boolean runRemoteUpdate(final XBeeDevice localDevice,
			final XBeeDevice targetDevice, final XBeeDevice targetDeviceRef,
			final XBeeFirmware firmware, String windowTitle) {
		succeeded = false;
		dialog = new UpdateFirmwareDialog(
				XctungPlugin.getStandardDisplay().getActiveShell(), windowTitle);
		try {
			dialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) {
					remoteUpdater = new RemoteFirmwareUpdaterUI(localDevice,
							targetDevice, targetDeviceRef, getDevicesManager()
									.getRemoteXBeeDevices(localDevice), firmware,
									dialog);
					succeeded = remoteUpdater.updateRemoteFirmware();
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			return false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}
		return succeeded;
	}

	/*
	 * Re-discovers the given device with a list of possible parameters to
	 * scan: the serial settings of the firmware first, then the original
	 * port settings.
	 */
	public static XBeeDevice reDiscoverDevice(XBeeDevice device,
			XBeeSerialPortParameters originalParameters, XBeeFirmware firmware, 
			GenericXBeeProgressDialog dialog) {
		// Builds candidate serial settings for rediscovery: the flashed firmware's value first,
		// then the original port value unless it is equal. Firmware at 9600 baud with the port at
		// 115200 gives {9600, 115200}; if both are 9600 it gives {9600}. Flow control uses only
		// the original port value.
		ArrayList<Integer> baudRateList = new ArrayList<Integer>();
		ArrayList<Integer> stopBitsList = new ArrayList<Integer>();
		ArrayList<Integer> parityList = new ArrayList<Integer>();
		ArrayList<Integer> dataBitsList = new ArrayList<Integer>();
		ArrayList<Integer> flowControlList = new ArrayList<Integer>();
		
		// Add to the first position the firmware baudrate.
		baudRateList.add(firmware.getSerialBaudRate());
		// After that, add the baudrate used in device.
		if(!baudRateList.contains(originalParameters.baudrate))
			baudRateList.add(originalParameters.baudrate);

		// First, add the firmware data bits.
		dataBitsList.add(firmware.getSerialDataBits());
		// After that, add the old data bits.
		if(!dataBitsList.contains(originalParameters.dataBits))
			dataBitsList.add(originalParameters.dataBits);

		// First, add the firmware stop bits.
		stopBitsList.add(firmware.getSerialStopBits());
		// After that, add the old stop bits.
		if(!stopBitsList.contains(originalParameters.stopBits))
			stopBitsList.add(originalParameters.stopBits);

		// First, add the firmware parity.
		parityList.add(firmware.getSerialParity());
		// After that, add the old parity.
		if(!parityList.contains(originalParameters.parity))
			parityList.add(originalParameters.parity);

		// Add the old flow control parameter (there will be only one).
		if(!flowControlList.contains(originalParameters.flowControl))
			flowControlList.add(originalParameters.flowControl);
		
		int[] bauds = new int[baudRateList.size()];
		for (int i = 0; i < baudRateList.size(); i++) 
			bauds[i] = baudRateList.get(i).intValue();
		
		int[] stopbits = new int[stopBitsList.size()];
		for (int i = 0; i < stopBitsList.size(); i++) 
			stopbits[i] = stopBitsList.get(i).intValue();
		
		int[] parities = new int[parityList.size()];
		for (int i = 0; i < parityList.size(); i++) 
			parities[i] = parityList.get(i).intValue();
		
		int[] databits = new int[dataBitsList.size()];
		for (int i = 0; i < dataBitsList.size(); i++) 
			databits[i] = dataBitsList.get(i).intValue();
		
		int[] flowControls = new int[flowControlList.size()];
		for (int i = 0; i < flowControlList.size(); i++) 
			flowControls[i] = flowControlList.get(i).intValue();
		
		return XctungPlugin.getDefault().getXBeeDevicesManager().reDiscoverDevice(
				device, bauds, stopbits, parities, databits, flowControls,
				true, dialog);
	}

	/*
	 * Writes old settings from the backup into the upgraded module.
	 */
	private String writeOldSettings(final XBeeDevice device, final ArrayList settings) {
		if (settings == null || settings.size() == 0)
			return null;
		
		// errorMessages is a shared field that the runnable fills in, so it is reset on every
		// call.
		errorMessages = null;
		
		try {
			dialog.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) {
					XBeeFirmware fw = getFirmwaresManager().getXBeeFirmware(device);
					// With no firmware entry for the device, nothing is written and errorMessages
					// stays null, so the caller logs "[OK]".
					if (fw == null)
						return;
					
					ArrayList<AbstractXBeeSetting> settingsOK = new ArrayList<AbstractXBeeSetting>();
					Iterator<AbstractXBeeSetting> it = settings.iterator();
					while (it.hasNext()) {
						AbstractXBeeSetting compSetting = it.next();
						// A backed-up setting is carried over only if the new firmware has the
						// same AT command and the backup's getXBeeValue matches its
						// getCurrentValue, ignoring case. The value is copied onto the new
						// firmware's own setting object, and those objects are the ones written.
						if (fw.getAtSetting(compSetting.getATCommand()) != null 
								&& compSetting.getXBeeValue().equalsIgnoreCase(compSetting.getCurrentValue())) {
							AbstractXBeeSetting setting = fw.getAtSetting(compSetting.getATCommand());
							settingsOK.add(setting);

							if (setting.supportsMultipleNetworks()) {
								// Set current value to settings relative to different networks.
								for (int i = 0; i < setting.getNumberOfNetworks(); i++) {
									// Network values are indexed from 1, so a firmware with 2
									// networks reads and sets indices 1 and 2.
									setting.setCurrentValue(compSetting.getCurrentValue(i + 1), i + 1);
								}
							} else
								setting.setCurrentValue(compSetting.getCurrentValue());
						}
					}
					
					XBeeMode mode = device.getMode();
					int settingsSize = 0;
					// Settings that do not depend on the network.
					ArrayList<AbstractXBeeSetting> settingsFiltered = new ArrayList<AbstractXBeeSetting>();
					it = settingsOK.iterator();
					while (it.hasNext()) {
						AbstractXBeeSetting compSetting = it.next();
						if (!compSetting.supportsMultipleNetworks())
							settingsFiltered.add(compSetting);
					}
					settingsSize = settingsFiltered.size();
					// Worked count for the progress total: 5 network-independent settings give 5 +
					// 1 + 2 = 8 steps in AT mode and 5 + 2 = 7 in API mode. This total is used
					// only when the firmware has a single network.
					settingsSize += (mode == XBeeMode.AT) ? 1 : 2;
					if (mode == XBeeMode.AT) {
						// AT mode operations are time consuming, incrementing steps 
						// for waitings and AT commands sending.
						settingsSize += 2;
					}

					final int progress;
					if (!fw.supportsMultipleNetworks()) {
						progress = settingsSize;
						XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
							public void run() {
								dialog.getProgressMonitor().beginTask(
										"Writing radio settings...",
										progress);
								dialog.getProgressMonitor().subTask("");
								dialog.setAnimation(2);
								dialog.addLogText("- Writing old firmware settings... ");
							}
						});
					} else {
						// Get settings for multiple networks.
						ArrayList<AbstractXBeeSetting> multiSettings = new ArrayList<AbstractXBeeSetting>();
						it = settingsOK.iterator();
						while (it.hasNext()) {
							AbstractXBeeSetting compSetting = it.next();
							if (compSetting.supportsMultipleNetworks())
								multiSettings.add(compSetting);
						}
						
						int totalProgress = settingsSize;
						// These loops add multiSettings.size() * networks, then 2 * networks in AT
						// mode, then 3 * networks for XTEND. For example, 8 base steps, 3
						// multi-network settings and 2 networks in AT mode give 8 + 6 + 4 = 18, or
						// 24 on XTEND.
						for (int i = 0; i < multiSettings.size() * fw.getNumberOfNetworks(); i++) {
							totalProgress++;
						}
						if (device.getMode() == XBeeMode.AT) {
							for (int i = 0; i < 2 * fw.getNumberOfNetworks(); i++) {
								totalProgress++;
							}
						}
						if (device.getXBeeProtocol() == XBeeProtocol.XTEND) {
							for (int i = 0; i < 3 * fw.getNumberOfNetworks(); i++) {
								totalProgress++;
							}
						}
						final int totalProgress2 = totalProgress;
						XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
							public void run() {
								dialog.getProgressMonitor().beginTask(
										"Writing radio settings...",
										totalProgress2);
								dialog.getProgressMonitor().subTask("");
								dialog.setAnimation(2);
								dialog.addLogText("- Writing old firmware settings... ");
							}
						});
						
						// In the multi-network path, network-independent settings are written
						// first, with no apply step. Per-network settings follow inside the loop.
						errorMessages = XBeeConfigurationUI.writeSettings(device, 
								settingsFiltered, monitor, true, false);
						
						int enabledNetwork = 0;
						try {
							enabledNetwork = XBeeConfigurationUI.getEnabledNetworkIndex(device);
							for (int i = 0; i < fw.getNumberOfNetworks(); i++) {
								// Changes are applied only with the last network's write, so every
								// earlier network is written without applying.
								boolean applyChanges = i == fw.getNumberOfNetworks() - 1; 
								XBeeConfigurationUI.setDualStackModeActiveNetwork(device, fw, i + 1);
								String message = XBeeConfigurationUI.writeSettings(device,
										multiSettings, monitor, true, applyChanges);
								
								if (message != null) {
									if (errorMessages == null)
										errorMessages = "";
									else
										errorMessages += "\n";
									
									// The error header is rewritten per network. For network 2,
									// "Error writing the following AT parameters:" becomes "Error
									// writing the following network 2 AT parameters:". Messages
									// are joined with a newline.
									String msg2 = message.replace("Error writing the following AT parameters:\n\n", 
											String.format("Error writing the following network %d AT parameters:\n\n", (i + 1)));
									errorMessages += msg2;
								}
							}
						} catch (Exception e) {
							// Ignore.
							e.printStackTrace();
						} finally {
							try {
								// A value of 0 means the active network index was never read, for
								// example because getEnabledNetworkIndex threw. In that case the
								// active network is left as the loop set it.
								if (enabledNetwork != 0)
									XBeeConfigurationUI.setDualStackModeActiveNetwork(
											device, fw, enabledNetwork);
							} catch (Exception e1) {
								// Ignore.
							}
						}
						return;
					}
					
					errorMessages = XBeeConfigurationUI.writeSettings(device, settingsOK, monitor, true);
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Synchronize the device information.
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				XctungPlugin.getDefault().getXBeeDevicesManager()
						.synchronizeModuleInformation(device,
								XBeeConfigurationUI.portConfigChanged(),
								XBeeConfigurationUI.modeChanged(),
								XBeeConfigurationUI.nameChanged(),
								XBeeConfigurationUI.fwVersionChanged(),
								XBeeConfigurationUI.deviceTypeChanged(),
								XBeeConfigurationUI.encryptionChanged());
			}
		});
		
		return errorMessages;
	}
	
	/**
	 * Returns true for a null device or any protocol other than XLR or XLR_DM, so only those ask
	 * the user.
	 */
	static boolean confirmXlrUpdate(XBeeDevice device) {
		// Validate input.
		if (device == null)
			return true;

		if (device.getXBeeProtocol() == XBeeProtocol.XLR
				|| device.getXBeeProtocol() == XBeeProtocol.XLR_DM) {
			return XBeePluginUI
					.openQuestion(
							"Firmware update",
							"The XLR PRO firmware update operation may take a long time.\n\n"
									+ "Do you want to continue anyway?");
		}
		return true;
	}

	/**
	 * These getters fetch the managers from the plug-in on first use and cache them.
	 */
	final XBeeDevicesManager getDevicesManager() {
		if (xBeeDevicesManager == null)
			xBeeDevicesManager = XctungPlugin.getDefault()
					.getXBeeDevicesManager();
		return xBeeDevicesManager;
	}
	
	final XBeeFirmwaresManager getFirmwaresManager() {
		if (firmwaresManager == null)
			firmwaresManager = XctungPlugin.getDefault()
					.getXBeeFirmwaresManager();
		return firmwaresManager;
	}
	
	private ConfigurationPerspectiveManager getConfigurationPerspectiveManager() {
		if (configurationPerspectiveManager == null)
			configurationPerspectiveManager = XctungPlugin.getDefault()
					.getConfigurationPerspectiveManager();
		return configurationPerspectiveManager;
		
	}
	
	private boolean validateFirmware(XBeeDevice device, XBeeFirmware firmware) {
		XBeeFirmware oldFirmware = null;
		// With no device, there is no running firmware to compare. Only the compatibility check
		// and the installation warning apply.
		if (device != null)
			oldFirmware = getFirmwaresManager().getXBeeFirmware(device);
		
		try {
			// If cloning fails, the given firmware object is checked as is.
			firmware = firmware.cloneFirmware();
		} catch (CloneNotSupportedException e1) {
			// Ignore.
		}

		// Check compatibility.
		if (!getFirmwaresManager().checkXctuCompatible(firmware))
			return false;
		
		// Warn if user is updating with the same firmware.
		if (oldFirmware != null && oldFirmware.equals(firmware)) {
			boolean update = XctungPlugin.openQuestion("Same firmware",
					"You are about to update your module with the same "
					+ "firmware that is already running. Do you want to continue?");
			if (!update)
				return false;
		}
		
		// Check transition firmware.
		if (oldFirmware != null && firmware.getGatingVersion() != null) {
			int compare = XctungPlugin.compareHexVersions(firmware
					.getGatingVersion(), oldFirmware.getFirmwareVersion());
			// Only a compare result of exactly 1 blocks the update, and only when the new firmware
			// declares a gating version.
			if (compare == 1) {
				XctungPlugin
						.openError(
								"Intermediate version required",
								String
										.format(
												"It is not possible to update to firmware version %s directly. "
														+ "To do so, you must update to version %s first.",
												firmware.getFirmwareVersion(),
												firmware.getGatingVersion()));
				return false;
			}
		}
		
		// Check installation warning.
		if (!getFirmwaresManager().checkInstallationWarning(firmware))
			return false;
		
		return true;
		
	}
	
}
