package com.pelviza.xctung.xbee.operations;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IFileSystemListener;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jermit.protocol.SerialFileTransferSession;

/**
 * Applies profiles to remote XBee devices.
 */
public class RemoteProfileUpdater extends AbstractFirmwareUpdater {
	
	// Constants.
	private static final String PROCESS_ID_REMOTE_PROFILE_UPDATE = "REMOTE_PROFILE_UPDATE";
	/**
	 * A value of 1 means a single attempt with no retry.
	 */
	private static final int DEFAULT_RETRIES = 1; // Default number of attempts per stage.
	private static final String RESET_DEFAULTS_CMD = "RE";
	private static final int DEFAULT_APPLY_SETTINGS_TIMEOUT_MS = 10000;
	
	// Local variables.
	private XBeeDevice xbeeDevice;
	private XBeeProfile xbeeProfile;
	private XBeeFirmware xbeeFirmware;
	
	private RemoteFirmwareUpdater remoteUpdater;
	private List<AbstractXBeeSetting> extraSettings;
	
	private String errorMsg = null;
	private String xbeeDeviceId = "";
	private boolean stopped = false;
	private boolean flashFirmware = false;
	private boolean flashFileSystem = false;
	/**
	 * Used as the total number of attempts for each stage, not as the number of extra retries.
	 */
	private int totalRetries = DEFAULT_RETRIES;
	
	private ArrayList<XBeeDevice> discoveredNodes;
	
	/**
	 * Instantiates a profile updater to remotely apply the given profile to the given XBee device.
	 * 
	 * @param xbeeDevice The XBee device to apply profile to.
	 * @param xbeeProfile The profile to apply to the given XBee device.
	 * @param discoveredNodes The cached set of discovered XBee network nodes.
	 * @param operationListener The listener to monitor progress of update operation.
	 */
	public RemoteProfileUpdater(XBeeDevice xbeeDevice, XBeeProfile xbeeProfile, ArrayList<XBeeDevice> discoveredNodes, IOperationProgressListener operationListener) {
		super(operationListener);
		this.xbeeDevice = xbeeDevice;
		this.xbeeProfile = xbeeProfile;
		this.discoveredNodes = discoveredNodes;
		Object rootDevice = xbeeDevice.getXBeeInterface();
		// The log prefix combines the remote address with the address of the local interface, or
		// its text form when the interface is not an XBeeDevice.
		xbeeDeviceId = String.format("%s (%s)",
				xbeeDevice.getAddressString(),
				((rootDevice instanceof XBeeDevice) ? ((XBeeDevice)rootDevice).getAddressString() : rootDevice.toString()));
	}
	
	/**
	 * Starts the profile update process in order to apply the profile to the XBee device.
	 * 
	 * @return True if the profile was correctly applied to the XBee device, false otherwise.
	 */
	public boolean applyProfile() {
		// Get the XBee firmware to be flashed.
		try {
			xbeeFirmware = xbeeProfile.getXBeeFirmware();
		} catch (ParsingException parsingException) {
			parsingException.printStackTrace();
			AppLogger.logError(
					String.format("[%s] Error parsing firmware: %s", xbeeDeviceId, parsingException.getMessage()),
					parsingException,
					this.getClass());
			errorMsg = parsingException.getMessage();
			throwError(errorMsg, true);
			return false;
		}
		if (xbeeFirmware == null) {
			AppLogger.logError(
					String.format("[%s] Profile does not contain XBee firmware", xbeeDeviceId),
					this.getClass());
			errorMsg = "Profile does not contain a valid XBee firmware.";
			throwError(errorMsg, true);
			return false;
		}
		
		flashFirmware = isFlashRequired(xbeeProfile, xbeeFirmware, xbeeDevice.getFirmwareVersion()); 
		errorMsg = null;
		stopped = false;
		// Must run after flashFirmware is set, because isRemoteFileSystemUpdateSupported reads it
		// to choose between the profile firmware's versions and the device's current ones.
		flashFileSystem = (xbeeProfile.hasFileSystem() && isRemoteFileSystemUpdateSupported(xbeeFirmware, true))
				|| (xbeeProfile.hasRemoteFileSystem() && isRemoteFileSystemUpdateSupported(xbeeFirmware, false));
		// Cleared here and set only by runStageUpdate, so a run without a firmware stage leaves it
		// false.
		firmwareUpdated = false;
		
		// Connect the XBee device.
		try {
			// Connects the local interface device that the remote device is reached through, under
			// this process ID.
			XBeeAddon.getXBeeConnectionsManager().connectDevice((XBeeDevice)xbeeDevice.getXBeeInterface(), PROCESS_ID_REMOTE_PROFILE_UPDATE);
		} catch (XBeeException e) {
			errorMsg = e.getMessage();
			throwError(errorMsg, false);
			// Failing to connect stops the whole update before any stage runs.
			return false;
		}
		
		boolean result = true;
		if (flashFirmware) {
			addLogLine("******* APPLY FIRMWARE ******");
			result = runStageUpdate();
		}
		// Each stage runs only if every earlier stage succeeded and stop() has not been called.
		if (result && !stopped) {
			if (flashFileSystem) {
				addLogLine("***** APPLY FILE SYSTEM *****");
				result = runStageFlashFileSystem();
			}
		}
		if (result && !stopped) {
			addLogLine("******* APPLY SETTINGS ******");
			result = runStageFlashSettings();
		}
		// Runs whatever the stage results are; the early returns above happen before a connection
		// exists.
		disconnectDevice();
		return result;
	}
	
	/**
	 * Stops the profile update process.
	 */
	public void stop() {
		// Checked between stages and between attempts; a call already in progress runs to
		// completion.
		stopped = true;
	}
	
	/**
	 * Returns the last error message of the operation.
	 * 
	 * @return The last error message of the operation.
	 */
	public String getErrorMessage() {
		return errorMsg;
	}
	
	/**
	 * Adds settings to be applied alongside the ones from the profile.
	 * 
	 * @param extraSettings The profile to apply alongside the profile settings, 
	 *                      <b>null</b> to not add extra settings to the current profile.
	 */
	public void addExtraSettings(List<AbstractXBeeSetting> extraSettings) {
		// Replaces any earlier list instead of adding to it.
		this.extraSettings = extraSettings;
	}
	
	/**
	 * Values of zero or below make each retrying stage fail without trying.
	 */
	public void setRetries(int totalRetries) {
		this.totalRetries = totalRetries;
	}
	
	public XBeeDevice getXBeeDevice() {
		return xbeeDevice;
	}
	
	/**
	 * Updates the firmware on the target XBee device.
	 * 
	 * @return True if the firmware was successfully updated, false otherwise.
	 */
	private boolean runStageUpdate() {
		beginMonitorTask("Updating XBee radio firmware...", -1, false);
		boolean success = false;
		
		int retries = totalRetries;
		
		// Check if the device can be upgraded directly to the target version.
		if (!isDeviceUpgradeable(xbeeFirmware, xbeeDevice)) {
			// A gating version cannot be skipped, so this fails without trying any attempt.
			errorMsg = String.format("Updating to version %s requires to update to version %s first.", xbeeFirmware.getFirmwareVersion(), xbeeFirmware.getGatingVersion());
			return false;
		}
		
		// Check if we have been stopped.
		if (stopped) {
			return false;
		} else {
			// One updater instance is reused for every attempt.
			remoteUpdater = new RemoteFirmwareUpdater(
					(XBeeDevice)xbeeDevice.getXBeeInterface(), 
					xbeeDevice,
					null,
					discoveredNodes,
					xbeeFirmware,
					XBeeAddon.getPreferencesListener().getRemoteFWUpdateTimeoutPreference(),
					listener);
			
			// Loop while the process has not been stopped and the retry count is not zero.
			while (!stopped && !success && retries > 0) {
				// Clean the error message.
				errorMsg = null;
				
				// Check if we have been stopped.
				if (stopped) {
					break;
				}

				AppLogger.logDebug(String.format("[%s] Start remote firmware update.", xbeeDeviceId), this.getClass());
				try {
					success = remoteUpdater.updateRemoteFirmware();
				} catch (Exception e) {
					success = false;
					AppLogger.logError(e.getMessage(), e, this.getClass());
					errorMsg = e.getMessage();
				}
				AppLogger.logDebug(String.format("[%s] Success remote FW update: %s.", xbeeDeviceId, success), this.getClass());
				
				// Check if we have been stopped.
				if (stopped) {
					break;
				}
				
				// Sleep some time between loops when something failed.
				if (!success && (retries - 1) > 0) {
					try {Thread.sleep(1000);} catch (InterruptedException ignore) {}
				}
				retries--;
			}
		}
		AppLogger.logInfo(String.format("[%s] Finished programming process.", xbeeDeviceId), this.getClass());
		
		// Set firmwareUpdated attribute
		firmwareUpdated = success;
		return success;
	}
	
	/**
	 * Updates file system on the target XBee device.
	 * 
	 * @return True if the file system was successfully updated, false otherwise.
	 */
	private boolean runStageFlashFileSystem() {
		beginMonitorTask("Updating XBee filesystem...", -1, false);
		// File System API.
		if (xbeeProfile.hasFileSystem() && isRemoteFileSystemUpdateSupported(xbeeFirmware, true)) {
			return flashFileSystemApi();
		} 
		// File System AT.
		else if (xbeeProfile.hasRemoteFileSystem() && isRemoteFileSystemUpdateSupported(xbeeFirmware, false)) {
			return flashFileSystemAt();
		}
		// Unsupported update.
		else {
			String err = "Target XBee device does not support remote filesystem update.";
			AppLogger.logError(String.format("[%s] %s", xbeeDeviceId, err), this.getClass());
			errorMsg = err;
			return false;
		}
	}
	
	/**
	 * Updates the file system on the target XBee device using AT file system update protocol.
	 * 
	 * @return True if the file system was successfully updated, false otherwise.
	 */
	private boolean flashFileSystemAt() {
		boolean success = false;
		int retries = totalRetries;
		
		// Create an instance of our remote firmware updater.
		remoteUpdater = new RemoteFirmwareUpdater(
				(XBeeDevice)xbeeDevice.getXBeeInterface(),  
				xbeeDevice, 
				new File(xbeeProfile.getAttachedRemoteFileSystemPath()),
				XBeeAddon.getPreferencesListener().getRemoteFWUpdateTimeoutPreference(),
				listener);
		
		// Loop while the process has not been stopped and the retry count is not zero.
		while (!stopped && !success && retries > 0) {
			// Clean the error message.
			errorMsg = null;
			
			// Check if we have been stopped.
			if (stopped)
				break;

			AppLogger.logDebug(String.format("[%s] Start remote file system update.", xbeeDeviceId), this.getClass());
			try {
				success = remoteUpdater.updateRemoteFileSystem();
			} catch (Exception e) {
				success = false;
				AppLogger.logError(e.getMessage(), e, this.getClass());
				errorMsg = e.getMessage();
			}
			AppLogger.logDebug(String.format("[%s] Success remote file system update: %s.", xbeeDeviceId, success), this.getClass());
			
			// Check if we have been stopped.
			if (stopped)
				break;
			
			// Sleep some time between loops when something failed.
			if (!success && (retries - 1) > 0) {
				try {Thread.sleep(1000);} catch (InterruptedException ignore) {}
			}
			retries--;
		}
		AppLogger.logInfo(String.format("[%s] Finished remote file system update process.", xbeeDeviceId), this.getClass());
		return success;
	}
	
	/**
	 * Updates the file system on the target XBee device using file system API.
	 * 
	 * @return True if the file system was successfully updated, false otherwise.
	 */
	private boolean flashFileSystemApi() {
		// Check if we have a file system to attach to the profile.
		String fileSystemPath = xbeeProfile.getAttachedFileSystemPath();
		// A profile with no attached file system counts as a successful stage.
		if (fileSystemPath == null)
			return true;
		
		// Retrieve the file system transfer API.
		final FileSystemTransferAPI fileSystemTransfer = new FileSystemTransferAPI(xbeeDevice, fileSystemPath, xbeeProfile.getFileSystemSecureFiles());
		fileSystemTransfer.addFileSystemListener(new IFileSystemListener() {
			private int previousPercent = 0;
			@Override
			public void transferStarted(boolean isUpload) {
			}

			@Override
			public void transferFinished() {
			}

			@Override
			public void transferFailed(String errorMessage) {
				fileSystemTransfer.cancelTransfer();
				errorMsg = errorMessage;
			}

			@Override
			public void updateProgress(int percent) {
				// While stopped, progress is not forwarded and previousPercent is left unchanged.
				if (stopped)
					return;
				// Progress arrives as a cumulative percentage while the monitor expects
				// increments. For example, 30 followed by 55 reports 25 units of work out of the
				// 100 set when the task begins.
				monitorWorked(percent - previousPercent);
				previousPercent = percent;
			}

			@Override
			public void stateChanged(SerialFileTransferSession.State serialFSState) {
			}

			@Override
			public boolean isCanceled() {
				// stop() does not cancel a transfer in progress; the flag only takes effect
				// between steps.
				return false;
			}

			@Override
			public void subTask(String name) {
				addLogText(String.format("\n  - %s ", name));
			}

			@Override
			public void formatStarted() {
			}

			@Override
			public void formatFinished() {
			}

			@Override
			public void formatFailed(String errorMessage) {
				fileSystemTransfer.cancelTransfer();
				errorMsg = errorMessage;
			}

			@Override
			public void updateFormatProgress(int percent) {
			}
		});
		
		if (!fileSystemTransfer.supportsFileSystem()) {
			errorMsg = fileSystemTransfer.getErrorMessage();
			throwError(errorMsg, true);
			return false;
		}
		
		AppLogger.logDebug(String.format("[%s] Start remote file system update.", xbeeDeviceId), this.getClass());
		
		// Format file system if necessary.
		if (xbeeProfile.shouldFormatFileSystem()) {
			AppLogger.logDebug(String.format("[%s] Formatting file system.", xbeeDeviceId), this.getClass());
			beginMonitorTask("Formatting XBee filesystem...", -1, false);
			addLogText("- Formatting XBee filesystem... ");
			if (!fileSystemTransfer.formatFileSystem()) {
				errorMsg = fileSystemTransfer.getErrorMessage();
				throwError(errorMsg, true);
				return false;
			}
			addLogLine("[OK]");
		}
		
		AppLogger.logDebug(String.format("[%s] Flashing file system.", xbeeDeviceId), this.getClass());
		beginMonitorTask("Updating XBee filesystem...", 100, false);
		addLogText("- Flashing XBee filesystem... ");
		if (!fileSystemTransfer.transferFileSystem()) {
			errorMsg = fileSystemTransfer.getErrorMessage();
			throwError(errorMsg, true);
			return false;
		}
		
		AppLogger.logInfo(String.format("[%s] Finished remote file system update process.", xbeeDeviceId), this.getClass());
		addLogLine("[OK]");
		return true;
	}
	

	/**
	 * Flashes the settings of the current profile to the XBee.
	 * 
	 * <p>This stage involves the actual writting of the settings previously chosen 
	 * by the user and stored into the XBee profile.</p>
	 */
	private boolean runStageFlashSettings() {
		// No need to do anything if profile has no settings and no reset is requested.
		if (xbeeProfile.getATSettings().isEmpty()
				&& (extraSettings == null || extraSettings.isEmpty())
				&& !xbeeProfile.shouldResetSettings())
			return true;
		beginMonitorTask("Writing profile settings...", -1, false);
		
		boolean success = false;
		int retries = totalRetries;
		
		// With totalRetries at zero or below, no attempt runs and the stage returns false.
		while (!stopped && !success && retries > 0) {
			// Clean the error message.
			errorMsg = null;
			// Passes the number of attempts left after this one, so loadSettings only reports a
			// final error when this is the last try.
			success = loadSettings(retries - 1);
			
			// Sleep some time between loops when something failed.
			if (!success && (retries - 1) > 0) {
				try {Thread.sleep(1000);} catch (InterruptedException ignore) {}
			}
			retries--;
		}
		return success;
	}
	
	/**
	 * Load profile settings into the XBee.
	 * 
	 * @param attempt The number of attempts remaining after this one.
	 * 
	 * @return True if the settings were correctly loaded, false otherwise.
	 */
	private boolean loadSettings(int attempt) {
		AppLogger.logInfo(String.format("[%s] Load profile settings.", xbeeDeviceId), this.getClass());
		addLogText("- Writing profile settings... ");
		

		ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();
		try {
			// Retrieve the list of settings for the current profile.
			settings.addAll(XBeeProfile.getATSettingsFromProfile(xbeeProfile, xbeeFirmware));
		} catch (ParsingException e) {
			AppLogger.logError(e.getMessage(), e, this.getClass());
			errorMsg = e.getMessage();
			// The third argument is true only when no attempts remain after this one.
			throwError(errorMsg, true, attempt < 1);
			return false;
		}
		
		// Apply extra settings if necessary.
		if (extraSettings != null && !extraSettings.isEmpty())
			settings.addAll(extraSettings);
		
		try {
			// Check if we have been stopped.
			if (stopped)
				return false;
			
			
			// Process RE (restore defaults) if necessary.
			if (xbeeProfile.shouldResetSettings()) {
				AppLogger.logDebug(String.format("[%s] Restoring defaults (RE).", xbeeDeviceId), this.getClass());
				// The RE command is written as a setting with no value constraints.
				XBeeSettingNoControl resetSetting = new XBeeSettingNoControl(RESET_DEFAULTS_CMD, "", "", "", null, null);
				resetSetting.setCurrentValue(" ");
				// RE goes at index 0 so defaults are restored before the profile values are
				// written; written later, it would wipe them.
				settings.add(0, resetSetting);
			}
			

			boolean includesDeviceSettings = false;
			for (AbstractXBeeSetting setting : settings) {
				// Stops scanning at the first port configuration, AP or RE command.
				if (XBeeConfiguration.PORT_CONFIG_COMMANDS.contains(setting.getATCommand().toUpperCase()) 
						|| setting.getATCommand().equalsIgnoreCase("AP")
						|| setting.getATCommand().equalsIgnoreCase(RESET_DEFAULTS_CMD)) {
					includesDeviceSettings = true;
					break;
				}
			}
			
			// Ticks are counted on the final list, which includes RE and any extra settings.
			int totalTasks = XBeeConfiguration.calculateSettingsTicks(xbeeDevice, settings, false);

			
			String taskName = "Writing profile settings...";
			beginMonitorTask(taskName, totalTasks, false);
			
			// Process all AT settings.
			AppLogger.logDebug(String.format("[%s] Writting settings.", xbeeDeviceId), this.getClass());
			// A null result means every setting was written.
			errorMsg = XBeeConfiguration.writeSettings(xbeeDevice, settings, listener);
				
			if (errorMsg != null) {
				throwError(errorMsg, true, attempt < 1);
				return false;
			}
		} catch (Exception e) {
			AppLogger.logError(e.getMessage(), e, this.getClass());
			errorMsg = e.getMessage();
			throwError(errorMsg, true, attempt < 1);
			return false;
		}
		addLogLine("[OK]");
		
		// After writing settings, wait for added time
		beginMonitorTask("Applying profile settings...", -1, false);
		addLogText("- Applying profile settings... ");
		try {
			// A fixed 10 s pause after writing settings; an interrupt only shortens it and is not
			// treated as a failure.
			Thread.sleep(DEFAULT_APPLY_SETTINGS_TIMEOUT_MS);
		} catch (InterruptedException ignore) {}
		addLogLine("[OK]");
		
		return true;
	}
	
	/**
	 * Reads flashFirmware, so the answer depends on applyProfile having run isFlashRequired first.
	 * When firmware will be flashed, the target versions are checked instead of those on the
	 * device.
	 */
	public boolean isRemoteFileSystemUpdateSupported(XBeeFirmware profileFirmware, boolean api) {
		HardwareVersion hardwareVersion = null;
		String firmwareVersion = null;
		// If flashing firmware, use the versions of the profile firmware.
		if (flashFirmware) {
			// The profile stores the hardware version as a hex string, so it is turned into bytes
			// and then an int to look up the HardwareVersion.
			hardwareVersion = HardwareVersion.get(ByteUtils.byteArrayToInt(
				HexUtils.hexStringToByteArray(profileFirmware.getHardwareVersion())));
			firmwareVersion = profileFirmware.getFirmwareVersion();
		} else {
			hardwareVersion = xbeeDevice.getHardwareVersion();
			firmwareVersion = xbeeDevice.getFirmwareVersion();
		}	
		
		return isRemoteFileSystemUpdateSupported(hardwareVersion, firmwareVersion, api);
	}
	
	/**
	 * Returns whether the remote file system update is supported by the given XBee hardware and firmware versions.
	 * 
	 * @param hardwareVersion The XBee hardware version.
	 * @param firmwareVersion The XBee firmware version.
	 * @param api {@code true} to check the file system API update, {@code false} to check the AT update.
	 * @return {@code true} if file system update is supported by the given versions, {@code false} otherwise.
	 */
	public static boolean isRemoteFileSystemUpdateSupported(HardwareVersion hardwareVersion, String firmwareVersion, boolean api) {
		int currentFw = 0;
		try {
			// The firmware version is read as hex; a value that does not parse means unsupported.
			// For example "1009" gives 0x1009, which is at least 0x1006 (AT supported) but below
			// 0x10FF (API not supported) on Zigbee.
			currentFw = Integer.parseInt(firmwareVersion, 16);
		} catch (NumberFormatException e) {
			return false;
		}
		if (!XBeeAddon.isXBee3Device(hardwareVersion.getValue()))
			return false;
		XBeeProtocol protocol = XBeeProtocol.determineProtocol(hardwareVersion, firmwareVersion);
		
		switch (protocol) {
		case ZIGBEE:
			// Each protocol has its own minimum firmware, and the file system API needs a higher
			// one than the AT update.
			return api ? currentFw >= 0x10FF : currentFw >= 0x1006;
		case RAW_802_15_4:
			return api ? currentFw >= 0x20FF : currentFw >= 0x2003;
		case DIGI_MESH:
			return api ? currentFw >= 0x30FF : currentFw >= 0x3002;
		case DIGI_POINT:
		case ZNET:
		default:
			break;
		}
		return false;
	}
	
	/**
	 * Disconnects the XBee device.
	 */
	private void disconnectDevice() {
		// Disconnect instance from the XBee connections manager.
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice((XBeeDevice)xbeeDevice.getXBeeInterface(), PROCESS_ID_REMOTE_PROFILE_UPDATE);
	}
	
}
