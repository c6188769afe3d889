package com.pelviza.xctung.xbee.operations;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.filesystem.FileSystemManager;
import com.pelviza.xbee.models.CellularAssociationIndication;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeProfileSetting;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.exceptions.FirmwareUpdateException;
import com.pelviza.xctung.xbee.listeners.IFileSystemListener;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.models.CellularModemManager;
import com.pelviza.xctung.xbee.models.serial.Baudrate;
import com.pelviza.xctung.xbee.models.serial.FlowControl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import jermit.protocol.SerialFileTransferSession;

/**
 * This applies a profile in stages: firmware update, rediscovery, file system, settings, and a
 * second rediscovery. Each stage runs only if every earlier stage succeeded and stop() was not
 * called.
 */
public class ProfileUpdater extends AbstractFirmwareUpdater {

	// Constants.

	private static final String PROCESS_ID_PROFILE_UPDATE_FORCE_EXIT = "PROFILE_UPDATE_FORCE_EXIT";

	/**
	 * These are the discovery defaults. The expected value for each parameter is added at the
	 * front when it is not already in the list.
	 */
	private static final int[] DEFAULT_BAUD_RATES = { 9600, 115200, 38400 };
	private static final int[] DEFAULT_DATA_BITS = { 8 };
	private static final int[] DEFAULT_PARITIES = { 0 };
	private static final int[] DEFAULT_STOP_BITS = { 1 };
	private static final int[] DEFAULT_FLOW_CONTROLS = { 0 };
	/**
	 * A value of 1 means a single attempt per stage, with no retry.
	 */
	private static final int DEFAULT_RETRIES = 1;

	private static final int DISCOVER_RETRIES = 3;
	private static final int TIMEOUT_DISCOVER_DEVICE = 20000; // 20s timeout

	private static final String RESET_DEFAULTS_CMD = "RE";

	/**
	 * This is the wait after an update that included a modem image.
	 */
	private static final int MODEM_FW_TIME_AFTER_CONFIG = 5000; // 5s

	private static final String ID_COMMAND = "ID";
	private static final String CH_COMMAND = "CH";
	private static final String HP_COMMAND = "HP";
	private static final String CM_COMMAND = "CM";
	private static final String BR_COMMAND = "BR";
	private static final String KY_COMMAND = "KY";
	private static final String R_QUESTION_MARK_COMMAND = "R?";

	/**
	 * Commands are matched after toUpperCase, so the entries must be upper case.
	 */
	private static final ArrayList<String> NETWORK_CONFIG_COMMANDS = new ArrayList<String>();

	// Variables.

	private XBeeDevice xbeeDevice;

	private XBeeProfile xbeeProfile;

	private XBeeFirmware xbeeFirmware;

	private XBeeFirmware baseFirmware;

	private FirmwareUpdater updater;

	private CellularModemManager cellularManager;

	private AbstractFileSystemTransfer fileSystemTransfer;

	private List<AbstractXBeeSetting> extraSettings;

	private String port;

	private String errorMsg = null;

	private String xbeeDeviceId = "";

	private boolean isCellular = false;

	private boolean stopped = false;

	private boolean flashFileSystem = false;

	private boolean rediscoverAfterSettings = false;

	private boolean networkSettingsChanged = false;

	private int totalRetries = DEFAULT_RETRIES;

	static {
		NETWORK_CONFIG_COMMANDS.add(ID_COMMAND);
		NETWORK_CONFIG_COMMANDS.add(CH_COMMAND);
		NETWORK_CONFIG_COMMANDS.add(HP_COMMAND);
		NETWORK_CONFIG_COMMANDS.add(CM_COMMAND);
		NETWORK_CONFIG_COMMANDS.add(BR_COMMAND);
		NETWORK_CONFIG_COMMANDS.add("EE");
		NETWORK_CONFIG_COMMANDS.add(KY_COMMAND);
	}

	/**
	 * Configures a new XBee profile updater.
	 *
	 * @param xbeeDevice XBee device.
	 * @param xbeeProfile XBee profile.
	 * @param listener Progress listener.
	 */
	public ProfileUpdater(XBeeDevice xbeeDevice, XBeeProfile xbeeProfile,
			IOperationProgressListener listener) {
		super(listener);
		this.xbeeDevice = xbeeDevice;
		this.xbeeProfile = xbeeProfile;
		// The device must use a serial interface, otherwise this cast fails.
		this.port = ((AbstractXBeeSerialPort) xbeeDevice.getXBeeInterface()).getPort();
		// This label prefixes every log line for the device.
		this.xbeeDeviceId = String.format("%s (%s)",
				xbeeDevice.getAddressString(),
				xbeeDevice.getXBeeInterface().toString());
	}

	/**
	 * Applies the profile (updates the firmware if needed).
	 *
	 * @return {@code true} if operation has gone ok, {@code false} otherwise.
	 */
	public boolean applyProfile() {
		// Get the firmware.
		try {
			xbeeFirmware = xbeeProfile.getXBeeFirmware();
		} catch (ParsingException e) {
			e.printStackTrace();
			AppLogger.logError(String.format("[%s] Error parsing firmware: %s", xbeeDeviceId, e.getMessage()), e, getClass());
			errorMsg = e.getMessage();
			throwError(errorMsg, true);
			return false;
		}
		if (xbeeFirmware == null) {
			AppLogger.logError(String.format("[%s] Profile does not contain XBee firmware", xbeeDeviceId), getClass());
			errorMsg = "Profile does not contain a valid XBee firmware.";
			throwError(errorMsg, true);
			return false;
		}

		boolean success = true;  // Success until a stage fails.
		// This is evaluated against the device's current firmware version before any stage runs.
		boolean requiresFwUpdate = isFlashRequired(xbeeProfile, xbeeFirmware, xbeeDevice.getFirmwareVersion());
		isCellular = getXBeeProtocol(xbeeFirmware) == XBeeProtocol.CELLULAR;

		// Initialize variables.
		errorMsg = null;
		// A stop() call made before applyProfile starts is cleared here.
		stopped = false;
		flashFileSystem = xbeeProfile.hasFileSystem();
		rediscoverAfterSettings = false;
		firmwareUpdated = false;

		// Update XBee firmware.
		if (requiresFwUpdate) {
			success = runStageUpdate();
		}

		// Rediscover XBee.
		if (success && !stopped && requiresFwUpdate) {
			// After flashing, the device is searched for with the port's current parameters.
			success = runStageDiscover(false);
		}

		// Flash file system.
		if (success && !stopped && flashFileSystem) {
			success = runStageFlashFileSystem();
		}

		// Flash settings.
		if (success && !stopped) {
			success = runStageFlashSettings();
		}

		// Rediscover XBee.
		if (success && !stopped && rediscoverAfterSettings) {
			// Serial or mode settings were written, so the device is searched for with the speed,
			// parity, stop bits and flow control from the profile.
			success = runStageDiscover(true);
		}

		return success;
	}

	/**
	 * Stops this profile updater.
	 */
	public void stop() {
		stopped = true;
	}

	/**
	 * Returns the last error message.
	 *
	 * @return Last error message. {@code null} if the last operation went ok.
	 */
	public String getErrorMessage() {
		return errorMsg;
	}

	/**
	 * Sets the base {@code XBeeFirmware} to use while updating.
	 *
	 * @param baseFirmware The firmware to be used to extract the information
	 *                     of the base firmware of a cellular module (for
	 *                     example the modem firmware version).
	 */
	public void setBaseFirmware(XBeeFirmware baseFirmware) {
		this.baseFirmware = baseFirmware;
	}

	/**
	 * Sets the list of settings to add to the {@code XBeeProfile}.
	 *
	 * @param extraSettings The list of extra settings to set.
	 */
	public void addExtraSettings(List<AbstractXBeeSetting> extraSettings) {
		this.extraSettings = extraSettings;
	}

	/**
	 * Sets the total number of retries.
	 *
	 * @param totalRetries Total number of retries.
	 */
	public void setRetries(int totalRetries) {
		this.totalRetries = totalRetries;
	}

	/**
	 * Returns the current XBee device.
	 *
	 * @return XBee device.
	 */
	public XBeeDevice getXBeeDevice() {
		return xbeeDevice;
	}

	/**
	 * Returns the current XBee profile.
	 *
	 * @return XBee profile.
	 */
	public XBeeProfile getProfile() {
		return xbeeProfile;
	}

	/**
	 * Indicates whether the network settings were changed in the profile
	 * application process.
	 *
	 * @return {@code true} if network settings changed, {@code false} otherwise.
	 */
	public boolean networkSettingsChanged() {
		return networkSettingsChanged;
	}

	/**
	 * Updates the device to run its flash operation.
	 */
	private boolean runStageUpdate() {
		beginMonitorTask("Updating XBee radio firmware...", -1, false);

		boolean updated = false;
		int retries = totalRetries;

		// If the XBee device cannot be upgraded due to a gating firmware,
		// just report the error and cancel.
		if (!isDeviceUpgradeable(xbeeFirmware, xbeeDevice)) {
			errorMsg = String.format("Updating to version %s requires to update to version %s first.",
					xbeeFirmware.getFirmwareVersion(), xbeeFirmware.getGatingVersion());
			return false;
		}

		if (stopped)
			return false;

		// The updater is created before the cellular check because CellularModemManager needs it.
		// It is replaced when base firmware is used for the modem.
		updater = new FirmwareUpdater(xbeeDevice, port, xbeeFirmware, listener, false);
		if (xbeeFirmware.isModemVersionInRegexFormat() && xbeeProfile.getModemVersionName() != null)
			updater.setModemVersionName(xbeeProfile.getModemVersionName());
		if (isCellular) {
			// Get cellular modem update information from the profile's firmware to update. If the
			// firmware version of the modem does not match it and a base firmware is set, download
			// that base firmware modem firmware data.
			cellularManager = new CellularModemManager(xbeeFirmware, xbeeDevice, updater, listener);
			beginMonitorSubTask("Getting cellular modem information.", true);
			boolean requiresModemUpdate = false;
			// A failed check is treated as if no modem update is needed.
			try {
				requiresModemUpdate = cellularManager.requiresModemUpdate();
			} catch (FirmwareUpdateException e) {
				e.printStackTrace();
			}
			if (requiresModemUpdate) {
				// The base firmware's modem image is used only when the profile firmware has no
				// local modem image. It is downloaded if it is missing too.
				if (!cellularManager.modemFirmwareExists() && baseFirmware != null) {
					CellularModemManager baseCellularManager = new CellularModemManager(baseFirmware,
							xbeeDevice, updater, listener);
					if (!baseCellularManager.modemFirmwareExists()) {
						if (!baseCellularManager.downloadModemFirmware()) {
							errorMsg = baseCellularManager.getErrorMessage();
							throwError(errorMsg, true);
							return false;
						}
					}
					// Recreate the Updater and set the base version.
					updater = new FirmwareUpdater(xbeeDevice, port, baseFirmware, listener, false);
					// Set the modem version name if the profile defines one.
					if (xbeeProfile.getModemVersionName() != null)
						updater.setModemVersionName(xbeeProfile.getModemVersionName());
				}
				// Update the device and modem modes to USB mode.
				if (cellularManager.supportsUsbUpdate())
					cellularManager.enableMode(CellularAssociationIndication.DIRECT_USB_MODE, false);
			}
		}
		// If totalRetries is 0 or negative, no attempt is made and the stage fails.
		while (!stopped && !updated && retries > 0) {
			// Decrease the number of retries.
			retries--;

			errorMsg = null;

			if (stopped)
				break;

			AppLogger.logDebug(String.format("[%s] Start firmware update.", xbeeDeviceId), getClass());

			// Store the port parameters.
			AbstractXBeeSerialPort serialPort = (AbstractXBeeSerialPort) xbeeDevice.getXBeeInterface();
			// The parameters are saved before each attempt and restored afterwards, whether the
			// update succeeded or threw.
			XBeeSerialPortParameters previousPortParameters = serialPort.getPortParameters();

			// Run the firmware update process.
			try {
				updated = updater.updateLocalFirmware(true);
			} catch (Exception e) {
				updated = false;
				AppLogger.logError(e.getMessage(), e, getClass());
				errorMsg = e.getMessage();
			}

			// Restore the port parameters.
			if (previousPortParameters != null) {
				try {
					serialPort.setPortParameters(previousPortParameters);
				} catch (XBeeException e) {
					AppLogger.logError(String.format("[%s] Error restoring serial port parameters: %s",
							xbeeDeviceId, e.getMessage()), e, getClass());
				}
			}

			AppLogger.logDebug(String.format("[%s] Success FW update: %s.", xbeeDeviceId, updated), getClass());

			if (stopped)
				break;

			// Do not retry if we get an error indicating that a cellular modem firmware update failure.
			if (!updated && errorMsg != null && (errorMsg.contains("Could not program the cellular modem firmware.".replace(".", ""))
					|| errorMsg.contains("Timeout waiting for modem USB ports.".replace(".", "")))) {
				// The literals have every period stripped, so they match whether or not the error
				// text ends with one. For example, "Could not program the cellular modem
				// firmware." matches. Retrying after these modem failures is skipped.
				break;
			}

			// If the module is a cellular one, check if the updated process estimated that
			// It also updated the modem. In this case wait a few seconds to give time to the module
			// and the modem to associate again.
			if (isCellular && cellularManager != null && cellularManager.getModemFirmwareFile() != null) {
				// The wait also happens after a successful attempt, so the module and modem have
				// time to associate again before rediscovery.
				try {
					Thread.sleep(MODEM_FW_TIME_AFTER_CONFIG);
				} catch (InterruptedException e1) {
					// Ignore the exception and retry right away.
				}
			}

			// If there are retries left, wait a bit before next one.
			if (!updated && retries > 0) {
				// Wait 1 second before next retry.
				try {
					Thread.sleep(1000); }
				catch (InterruptedException e) { }
			}
		}

		// Try to force the exit of the command mode.
		forceExitCommandMode(xbeeDevice);

		// Firmware update process finished.
		AppLogger.logInfo(String.format("[%s] Finished programming process.", xbeeDeviceId), getClass());

		// This records the outcome in the inherited flag for the base class.
		firmwareUpdated = updated;
		return updated;
	}

	/**
	 * Discovers the device connected to the given serial port.
	 *
	 * @param useProfileSettings {@code true} to use the serial settings
	 *                           configured in the profile, {@code false} to
	 *                           use the current port parameters.
	 *
	 * @return {@code true} if the device was found, {@code false} otherwise.
	 */
	private boolean runStageDiscover(boolean useProfileSettings) {
		beginMonitorTask("Discovering XBee device...", -1, false);
		beginMonitorSubTask("", false);
		addLogText("- Re-discovering radio module... ");

		// Both limits apply: at most 3 attempts, and the 20 s budget is only checked at the start
		// of an attempt, so the last attempt can run past it.
		int retries = DISCOVER_RETRIES;
		XBeeDevice newXBeeDevice = null;
		errorMsg = null;

		// Start the device detection.
		AppLogger.logDebug(String.format("[%s] Discovering XBee device...", xbeeDeviceId), getClass());
		long startTime = System.currentTimeMillis();

		while (!stopped && newXBeeDevice == null && retries > 0) {
			// Decrease the number of retries.
			retries--;

			// Do not retry if so much time has passed already.
			if ((System.currentTimeMillis() - startTime) >= TIMEOUT_DISCOVER_DEVICE)
				break;

			// Configure the serial port exchange properties.
			int[] bauds = DEFAULT_BAUD_RATES;
			int[] dataBits = DEFAULT_DATA_BITS;
			int[] parities = DEFAULT_PARITIES;
			int[] stopBits = DEFAULT_STOP_BITS;
			int[] flowControls = DEFAULT_FLOW_CONTROLS;
			XBeeSerialPortParameters xbeeSerialPortParameters = ((AbstractXBeeSerialPort)(xbeeDevice.getXBeeInterface())).getPortParameters();
			int baudRate = xbeeSerialPortParameters.baudrate;
			int parity = xbeeSerialPortParameters.parity;
			int stopBit = xbeeSerialPortParameters.stopBits;
			int flowControl = xbeeSerialPortParameters.flowControl;

			if (useProfileSettings) {
				// Get the values needed to configure the serial connection from the configured AT commands.
				XBeeProfileSetting atCommandBaudRate = xbeeProfile.getATSetting("BD");
				XBeeProfileSetting atCommandParity = xbeeProfile.getATSetting("NB");
				XBeeProfileSetting atCommandStopBits = xbeeProfile.getATSetting("SB");
				// Flow control comes from D7. A value of 1 means hardware flow control; any other
				// number means none.
				XBeeProfileSetting atCommandFlowControl = xbeeProfile.getATSetting("D7");

				String baudRateStr = atCommandBaudRate != null ? atCommandBaudRate.getValue() : null;
				// When the profile resets settings but leaves BD unset, the device will use the
				// firmware default after RE, so that default is tried instead. The same applies to
				// NB, SB and D7 below.
				if (baudRateStr == null && xbeeProfile.shouldResetSettings())
					baudRateStr = xbeeFirmware.getAtSetting("BD").getDefaultValue();
				if (baudRateStr != null) {
					try {
						// The BD value is an index into Baudrate, not a rate in bps; it is mapped
						// to the real speed here. Non-numeric text is ignored and the current port
						// baud rate is kept.
						baudRate = Baudrate.getByIndex(Integer.valueOf(baudRateStr)).getValue();
					} catch (NumberFormatException e) {
						// Do nothing.
					}
				}
				String parityStr = atCommandParity != null ? atCommandParity.getValue() : null;
				if (parityStr == null && xbeeProfile.shouldResetSettings())
					parityStr = xbeeFirmware.getAtSetting("NB").getDefaultValue();
				if (parityStr != null) {
					try {
						parity = Integer.valueOf(parityStr);
					} catch (NumberFormatException e) {
						// Do nothing.
					}
				}
				String stopBitStr = atCommandStopBits != null ? atCommandStopBits.getValue() : null;
				if (stopBitStr == null && xbeeProfile.shouldResetSettings())
					stopBitStr = xbeeFirmware.getAtSetting("SB").getDefaultValue();
				if (stopBitStr != null) {
					try {
						stopBit = Integer.valueOf(stopBitStr);
					} catch (NumberFormatException e) {
						// Do nothing.
					}
				}
				String flowControlStr = atCommandFlowControl != null ? atCommandFlowControl.getValue() : null;
				if (flowControlStr == null && xbeeProfile.shouldResetSettings())
					flowControlStr = xbeeFirmware.getAtSetting("D7").getDefaultValue();
				if (flowControlStr != null) {
					try {
						flowControl = Integer.valueOf(flowControlStr) == 1 ? FlowControl.HARDWARE.getValue() : FlowControl.NONE.getValue();
					} catch (NumberFormatException e) {
						// Do nothing.
					}
				}
			}
			// Check if the baudrate obtained is already in the default speed list, if not add
			// it to the beginning of the array to attempt it first.
			final int speed = baudRate;
			// The expected value is put first so it is tried before the defaults. For example, an
			// expected 57600 turns {9600, 115200, 38400} into {57600, 9600, 115200, 38400}. A
			// value already in the list keeps its place.
			if (!IntStream.of(bauds).anyMatch(x -> x == speed))
				bauds = IntStream.concat(IntStream.of(speed), IntStream.of(bauds)).toArray();
			final int parityValue = parity;
			if (!IntStream.of(parities).anyMatch(x -> x == parityValue))
				parities = IntStream.concat(IntStream.of(parityValue), IntStream.of(parities)).toArray();
			final int stopBitValue = stopBit;
			if (!IntStream.of(stopBits).anyMatch(x -> x == stopBitValue))
				stopBits = IntStream.concat(IntStream.of(stopBitValue), IntStream.of(stopBits)).toArray();
			final int flowControlValue = flowControl;
			if (!IntStream.of(flowControls).anyMatch(x -> x == flowControlValue))
				flowControls = IntStream.concat(IntStream.of(flowControlValue), IntStream.of(flowControls)).toArray();
			try {
				newXBeeDevice = XBee.getXBeeDevice(port, bauds, dataBits, parities, stopBits, flowControls);
				if (newXBeeDevice == null) {
					// If after trying all the default parameters no device is found, try to discover to find it at any baudrate (maybe remote device)
					DeviceRecoverer deviceRecoverer = new DeviceRecoverer(port, listener);
					deviceRecoverer.recoverDevice();
					XBeeSerialPortParameters recoverPortParameters = deviceRecoverer.getNewSerialPortParameters();
					XBeeDeviceDiscovery deviceDiscovery = new XBeeDeviceDiscovery(port, recoverPortParameters.baudrate,
							recoverPortParameters.dataBits, recoverPortParameters.parity,
							recoverPortParameters.stopBits, recoverPortParameters.flowControl, false, listener);
					List<XBeeDevice> discoveredDevices = deviceDiscovery.discoverDevices();
					if (!discoveredDevices.isEmpty()) {
						newXBeeDevice = discoveredDevices.get(0);
					}
				}
			} catch (XBeeException e) {
				errorMsg = "Error opening the serial connection. > " + e.getMessage();
				AppLogger.logError(e.getMessage(), e, getClass());
				// Wait 500ms before next retry.
				try {
					// After an open error this wait adds to the 500 ms wait below, so there is 1 s
					// between attempts.
					Thread.sleep(500); }
				catch (InterruptedException e2) { }
			}

			// If there are retries left, wait a bit before next one.
			if (newXBeeDevice == null && retries > 0) {
				// Wait 500ms before next retry.
				try {
					Thread.sleep(500); }
				catch (InterruptedException e) { }
			}
		}

		// Try to force the exit of the command mode.
		forceExitCommandMode(newXBeeDevice);

		if (newXBeeDevice != null) {
			// From here on, later stages use the rediscovered device. xbeeDeviceId keeps the label
			// built in the constructor.
			xbeeDevice = newXBeeDevice;
			AppLogger.logDebug(String.format("[%s] Device found!", xbeeDeviceId), getClass());
			addLogLine("[OK]");
			return true;
		}

		AppLogger.logError(String.format("[%s] Could not find any device.", xbeeDeviceId), getClass());
		// An open error from the last attempt is kept in preference to the generic message.
		if (errorMsg == null)
			errorMsg = "Could not find the XBee device.";
		throwError(errorMsg, true);
		return false;
	}

	/**
	 * Runs the file system flashing process.
	 */
	private boolean runStageFlashFileSystem() {
		beginMonitorTask("Updating XBee filesystem...", -1, false);

		boolean updated = false;
		int retries = totalRetries;

		while (!stopped && !updated && retries > 0) {
			// Decrease the number of retries.
			retries--;

			errorMsg = null;

			// The count passed in is the number of retries left after this attempt. It is 0 on the
			// last one, which makes retry < 1 true when the error is reported.
			updated = flashFileSystem(retries);

			// If there are retries left, wait a bit before next one.
			if (!updated && retries > 0) {
				// Wait 2s before next retry.
				try {
					Thread.sleep(2000); }
				catch (InterruptedException e) { }
			}
		}

		// Try to force the exit of the command mode.
		forceExitCommandMode(xbeeDevice);

		return updated;
	}

	/**
	 * Flashes the XBee file system.
	 *
	 * @param retry Number of retries left after the current one.
	 *
	 * @return {@code true} if the file system flashing went ok, {@code false} otherwise.
	 */
	private boolean flashFileSystem(int retry) {
		AppLogger.logInfo(String.format("[%s] Flash file system.", xbeeDeviceId), getClass());

		// Check if there is a file system project path to flash, if not
		// there is nothing to do (return success).
		String fsPath = xbeeProfile.getAttachedFileSystemPath();
		// A profile with no attached file system counts as a successful flash.
		if (fsPath == null)
			return true;

		// Create the file system transfer with the configured source path
		// and the mode in which the module is configured.
		if (FileSystemManager.supportsFS(xbeeDevice) && xbeeDevice.getMode().isApi()) {
			fileSystemTransfer = new FileSystemTransferAPI(
					xbeeDevice, fsPath, xbeeProfile.getFileSystemSecureFiles());
		} else {
			fileSystemTransfer = new FileSystemTransferAT(
					xbeeDevice, fsPath, xbeeProfile.getFileSystemSecureFiles());
		}
		// Add file system listener of the transfer to monitor the progress and logs.
		fileSystemTransfer.addFileSystemListener(new IFileSystemListener() {

			// Progress is reported as deltas. Percents 10 and then 35 send 10 and then 25 to the
			// monitor.
			private int previousPercent = 0;

			@Override
			public void transferStarted(boolean withBlockSupport) {
				// Do nothing.
			}

			@Override
			public void transferFinished() {
				// Do nothing.
			}

			@Override
			public void transferFailed(String errorMsg) {
				fileSystemTransfer.cancelTransfer();
				// The qualified name is needed because the parameter shadows the outer errorMsg.
				ProfileUpdater.this.errorMsg = errorMsg;
			}

			@Override
			public void updateProgress(int percent) {
				// After stop() the deltas are dropped and previousPercent is not advanced.
				if (stopped)
					return;

				monitorWorked(percent - previousPercent);
				previousPercent = percent;
			}

			@Override
			public void stateChanged(SerialFileTransferSession.State state) {
				// Do nothing.
			}

			@Override
			public boolean isCanceled() {
				// This always returns false, so stop() does not interrupt a transfer already in
				// progress. It only prevents the next attempt.
				return false;
			}

			@Override
			public void subTask(String message) {
				addLogText("\n  - " + message + " ");
			}

			@Override
			public void formatStarted() {
				// Do nothing.
			}

			@Override
			public void formatFinished() {
				// Do nothing.
			}

			@Override
			public void formatFailed(String reason) {
				fileSystemTransfer.cancelTransfer();
				ProfileUpdater.this.errorMsg = reason;
			}

			@Override
			public void updateFormatProgress(int percent) {
				// Do nothing.
			}
		});

		// Check if The XBee device from the file system transfer supports the file system.
		if (!fileSystemTransfer.supportsFileSystem()) {
			errorMsg = fileSystemTransfer.getErrorMessage();
			throwError(errorMsg, true, retry < 1);
			return false;
		}

		// Format the file system (if needed).
		if (xbeeProfile.shouldFormatFileSystem()) {
			AppLogger.logDebug(String.format("[%s] Formatting file system.", xbeeDeviceId), getClass());
			beginMonitorTask("Formatting XBee filesystem...", -1, false);
			addLogText("- Formatting XBee filesystem... ");
			if (!fileSystemTransfer.formatFileSystem()) {
				errorMsg = fileSystemTransfer.getErrorMessage();
				throwError(errorMsg, true, retry < 1);
				return false;
			}
			addLogLine("[OK]");
		}

		// Flash the file system.
		AppLogger.logDebug(String.format("[%s] Flashing file system.", xbeeDeviceId), getClass());
		// 100 ticks match the percent values that updateProgress reports.
		beginMonitorTask("Updating XBee filesystem...", 100, false);
		addLogText("- Flashing XBee filesystem... ");
		if (!fileSystemTransfer.transferFileSystem()) {
			errorMsg = fileSystemTransfer.getErrorMessage();
			throwError(errorMsg, true, retry < 1);
			return false;
		}
		addLogLine("[OK]");

		return true;
	}

	/**
	 * Runs the settings writing process.
	 */
	private boolean runStageFlashSettings() {
		// Before doing anything check if we have any setting to load.
		if (xbeeProfile.getATSettings().isEmpty()
				 && (extraSettings == null || extraSettings.isEmpty())
				 && !xbeeProfile.shouldResetSettings())
			return true;

		// Write the settings defined in the profile.
		beginMonitorTask("Writing profile settings...", -1, false);

		boolean settingsWritted = false;
		int retries = totalRetries;

		while (!stopped && !settingsWritted && retries > 0) {
			// Decrease the number of retries.
			retries--;

			errorMsg = null;

			settingsWritted = loadSettings(retries);

			// If there are retries left, wait a bit before next one.
			if (!settingsWritted && retries > 0) {
				// Wait 1 second before next retry.
				try {
					Thread.sleep(1000); }
				catch (InterruptedException e) { }
			}
		}

		return settingsWritted;
	}

	/**
	 * Loads the settings into the XBee device.
	 *
	 * @param retry Number of retries left after the current one.
	 *
	 * @return {@code true} if the settings were download successfully,
	 *         {@code false} otherwise.
	 */
	private boolean loadSettings(int retry) {
		AppLogger.logInfo(String.format("[%s] Load profile settings.", xbeeDeviceId), getClass());
		addLogText("- Writing profile settings... ");

		// The list is rebuilt on every attempt, so a retry never adds a second RE entry.
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<AbstractXBeeSetting>();

		// Get the list of settings from the profile.
		try {
			settings.addAll(XBeeProfile.getATSettingsFromProfile(xbeeProfile, xbeeFirmware));
		} catch (ParsingException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
			errorMsg = e.getMessage();
			throwError(errorMsg, true, retry < 1);
			return false;
		}

		// Add the extra settings set by the user.
		if (extraSettings != null && !extraSettings.isEmpty())
			settings.addAll(extraSettings);

		try {
			if (stopped)
				return false;
			if (xbeeProfile.shouldResetSettings()) {
				// If we need to reset settings, set the RE command as first one.
				AppLogger.logDebug(String.format("[%s] Restoring defaults (RE).", xbeeDeviceId), getClass());
				XBeeSettingNoControl resetSetting = new XBeeSettingNoControl(RESET_DEFAULTS_CMD, "", "", "", null, null);
				resetSetting.setCurrentValue(" ");
				// RE goes at index 0 so the reset to defaults runs before every other setting.
				// Otherwise it would wipe settings already written in the same batch.
				settings.add(0, resetSetting);
			}
			// A port, AP or RE command forces a rediscovery later. A network command or RE marks
			// the network settings as changed. Once both flags are set, the scan can stop early.
			for (AbstractXBeeSetting setting : settings) {
				// Check if we need to rediscover the device afterwards and if the network settings changed.
				if (XBeeConfiguration.PORT_CONFIG_COMMANDS.contains(setting.getATCommand().toUpperCase())
						|| setting.getATCommand().equalsIgnoreCase("AP")
						|| setting.getATCommand().equalsIgnoreCase(RESET_DEFAULTS_CMD)) {
					rediscoverAfterSettings = true;
				}
				if (NETWORK_CONFIG_COMMANDS.contains(setting.getATCommand().toUpperCase())
						|| setting.getATCommand().equalsIgnoreCase(RESET_DEFAULTS_CMD)) {
					networkSettingsChanged = true;
				}
				// Exit the loop when both conditions are true.
				if (rediscoverAfterSettings && networkSettingsChanged)
					break;
			}
			// Calculates and sets the number of ticks of the progress bar based on the flash, apply
			// and write operations of the settings.
			int totalTicks = XBeeConfiguration.calculateSettingsTicks(xbeeDevice, settings, false);
			beginMonitorTask("Writing profile settings...", totalTicks, false);
			AppLogger.logDebug(String.format("[%s] Writting settings.", xbeeDeviceId), getClass());

			// For Wi-SUN devices, write R? to 0 first if the settings include it.
			if (xbeeDevice.getXBeeProtocol() == XBeeProtocol.WISUN
					&& settings.stream()
							.anyMatch(aXBeeSetting -> aXBeeSetting.getATCommand().equalsIgnoreCase(R_QUESTION_MARK_COMMAND))) {
				// R? is written to 0 on its own before the batch. The batch still holds the
				// profile's R? value and writes it afterwards.
				XBeeSettingNoControl wisunSetting = new XBeeSettingNoControl(R_QUESTION_MARK_COMMAND, "", "", "", null, null);
				wisunSetting.setCurrentValue("0");
				XBeeConfiguration.writeSetting(xbeeDevice, wisunSetting, null);
			}
			// A null result means every setting was written.
			errorMsg = XBeeConfiguration.writeSettings(xbeeDevice, settings, listener);
			if (errorMsg != null) {
				throwError(errorMsg, true, retry < 1);
				return false;
			}
		} catch (Exception e) {
			AppLogger.logError(e.getMessage(), e, getClass());
			errorMsg = e.getMessage();
			throwError(errorMsg, true, retry < 1);
			return false;
		}

		addLogLine("[OK]");

		return true;
	}

	/**
	 * Forces the exit of command mode on the XBee device.
	 *
	 * @param device XBee device.
	 */
	private static void forceExitCommandMode(XBeeDevice device) {
		if (device == null)
			return;
		int i = 0;
		boolean exited = false;
		while (!exited && i < DISCOVER_RETRIES) {
			try {
				// Connecting under a fixed process id lets the finally block release that same
				// connection.
				XBeeAddon.getXBeeConnectionsManager().connectDevice(device, PROCESS_ID_PROFILE_UPDATE_FORCE_EXIT);
				device.getOutputStream().write("ATCN\r".getBytes());
				Thread.sleep(XBee.getGuardTime());
				exited = true;
			} catch (IOException | InterruptedException | XBeeException e) {
				AppLogger.logError("Error exiting command mode", e, ProfileUpdater.class);
				// Wait 500ms before next re-try.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					// Do nothing.
				}
			} finally {
				XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, PROCESS_ID_PROFILE_UPDATE_FORCE_EXIT);
			}
			i++;
		}
	}
}
