package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandResponse;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.SerialPortInterface;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.models.XBeeRegion;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.XBee3BootloaderType;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.exceptions.FirmwareUpdateException;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.listeners.IPreferencesListener;
import com.pelviza.xctung.xbee.models.CellularModemManager;
import com.pelviza.xctung.xbee.models.FirmwareFile;
import com.pelviza.xctung.xbee.models.MemPage;
import com.pelviza.xctung.xbee.models.ModemUpdateProtocol;
import com.pelviza.xctung.xbee.models.serial.Baudrate;
import com.pelviza.xctung.xbee.models.serial.DataBits;
import com.pelviza.xctung.xbee.models.serial.FlowControl;
import com.pelviza.xctung.xbee.models.port.Parity;
import com.pelviza.xctung.xbee.models.serial.StopBits;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drives a local firmware update over serial. It enters the bootloader, checks hardware,
 * compatibility and region, and optionally replaces the bootloader. It sends the image by XMODEM
 * or the proprietary page protocol and, for cellular firmware, updates the modem before or after.
 * State lives in fields, so one run at a time per instance.
 */
public class FirmwareUpdater extends AbstractFirmwareUpdater {
	// Bootloader protocol versions.
	public static final int PROTOCOL_VERSION_0 = 0;
	public static final int PROTOCOL_VERSION_1 = 1;
	
	// XBee Firmware update rates.
	private static final int TIMEOUT_READ_C = 3000;
	/**
	 * Serves as the 30 s wait for the verify answer and, divided by 1000, as the 30 one-second
	 * ticks of waitForAppToLaunch.
	 */
	private static final int TIMEOUT_APP_LAUNCH = 30000;
	private static final int TIMEOUT_READ_BOOTLOADER_VERSION = 2500;
	
	/**
	 * 100 ms per read while looking for the Gecko prompt; runEmberBLFunction1 uses five times
	 * this, 500 ms.
	 */
	private static final int TIMEOUT_STANDARD = 100;
	private static final int TIMEOUT_READ_XMODEM_ACK = 10000;
	private static final int TIMEOUT_BOOTLOADER_DISPLAY = 1000;
	
	// Firmware update constants.
	private static final int XMODEM_TRIES         	= 10; // maximum number of retries to send a packet during XMODEM
	/**
	 * Checksum and verify retries are counted separately and reset for every page.
	 */
	private static final int CHECKSUM_TRIES        	= 3; // maximum number of retries to programming a page on checksum error
	private static final int VERIFY_TRIES           = 3; // maximum number of retries to programming a page on verify error
	/**
	 * In bytes; applies to each of .gbl, .ehx2 and .ebin that exists.
	 */
	private static final int MINIMUM_FW_SIZE        = 1024; // minimum size of an accepted firmware file
	
	// AT Commands.
	private static final String AT_COMMAND_PROGRAMMING_MODE = "%P";
	private static final String AT_COMMAND_FORCE_RESET = "FR";
	private static final String AT_COMMAND_HW_VERSION = "HV";
	private static final String AT_COMMAND_BAUD_RATE = "BD";
	private static final String AT_COMMAND_API_ENABLE = "AP";
	private static final String AT_COMMAND_BOOTLOADER_VERSION = "VH";
	private static final String AT_COMMAND_PYTHON_AUTOSTART = "PS";
	
	// AT Command values.
	private static final String AT_VALUE_DISABLED = "0";
	private static final String AT_VALUE_ENABLED = "1";
	
	// Proprietary bootloader commands.
	private static final String COMMAND_VERIFY            = "C";
	private static final String COMMAND_FINISH            = "F";
	private static final String COMMAND_INIT              = "I";
	private static final String COMMAND_PROTOCOL_VERSION  = "L";
	private static final String COMMAND_BOOTLOADER_VERSION= "B";
	private static final String COMMAND_PROGRAM_PAGE      = "P";
	private static final String COMMAND_HW_VERSION        = "V";
	private static final String COMMAND_CHANGE_BAUDRATE	  = "R";
	private static final String COMMAND_REGION         	  = "N";
	
	/**
	 * Prompts and replies are compared one byte at a time, using only the first byte of each
	 * string. "BL >" is matched as the end of the trimmed menu text.
	 */
	private static final String CHAR_CARRIER_RETURN = "\r";
	private static final String CHAR_1   = "1";
	private static final String CHAR_2   = "2";
	private static final String CHAR_C   = "C";
	private static final String PROMPT_GECKO_115200 = "BL >";
	private static final String PROMPT_GECKO_38400 = "S";
	private static final String PROMPT_GEN3 = "U";
	
	/**
	 * Sentinel returned by getBootloaderVersion when the Gecko menu prompt was found.
	 */
	private static final String BOOTLOADER_VERSION_EMBER = "ember";
	private static final String BOOTLOADER_VERSION_OLD_A = "100A";
	private static final String BOOTLOADER_VERSION_OLD_B = "100B";
	
	/**
	 * Sentinel hardware version for an ember bootloader. It selects the XMODEM path and skips the
	 * compatibility, region, baud and protocol steps.
	 */
	private static final String HARDWARE_VERSION_EMBER = "0x19";
	
	// Process Identifiers (used when opening/closing connections).
	private static final String PROCESS_ID_FIRMWARE_UPDATE = "FIRMWARE_UPDATE";
	
	/**
	 * Group 1 is the version x.y.z, with 1 to 3 hex digits per part. checkGeckoCompatibility reads
	 * group 2 as the bootloader type, so XBee3BootloaderType.getOrExpression() must contribute
	 * exactly one capturing group. Groups 3, 4 and 5 inside the parentheses hold 4 hex digits of
	 * hardware, 2 of compatibility number and an optional 4 of region, e.g. "(1234-05-0006)".
	 * Matched with DOTALL, so echoed text before and menu text after still match.
	 */
	private static final String PATTERN_GECKO_BOOTLOADER = "^.*Gecko Bootloader v([0-9a-fA-F]{1,3}\\.[0-9a-fA-F]{1,3}\\.[0-9a-fA-F]{1,3})-?"
			+ XBee3BootloaderType.getOrExpression()
			+ "? ?(?:\\(([0-9a-fA-F]{4})-([0-9a-fA-F]{2})-?([0-9a-fA-F]{4})?.*\\))?.*$";
	
	private static final String UPDATE_FIRMWARE_PROCESS_ID = "Firmware update of %s";

	/**
	 * Matched ignoring case against the text received after EOT.
	 */
	private static final String XMODEM_ERROR_MSG = "invalid firmware";
	
	private static final byte XMODEM_SOH = 0x01;
	private static final byte XMODEM_ACK = 0x06;
	private static final byte XMODEM_EOT = 0x04;
	private static final byte XMODEM_NAK = 0x15;
	
	/**
	 * Reply bytes of the page protocol; any other byte counts as success.
	 */
	private static final byte TRANSFER_ERROR_CHECKSUM = 0x12;
	private static final byte TRANSFER_ERROR_VERIFY   = 0x13;
	
	private static final byte TRANSFER_ACK = 0x55; // 'U'
	
	// Baud rates.
	private static final int[] DEFAULT_BAUD_RATES_CELLULAR = { Baudrate.BD_9600.getValue(), Baudrate.BD_115200.getValue(), Baudrate.BD_921600.getValue(), Baudrate.BD_460800.getValue() };
	/**
	 * One value each, so device discovery varies only the baud rate.
	 */
	private static final int[] DEFAULT_DATA_BITS = { DataBits.DATA_8.getValue() };
	private static final int[] DEFAULT_PARITIES = { Parity.NONE.getValue() };
	private static final int[] DEFAULT_STOP_BITS = { StopBits.SB_1.getValue() };
	private static final int[] DEFAULT_FLOW_CONTROLS = { FlowControl.NONE.getValue() };
	
	/**
	 * Argument for %P that keeps network settings. Sent as hex text in AT mode and as raw bytes in
	 * API mode.
	 */
	private static final byte[] PRESERVE_NW_SETTINGS_DATA = new byte[] { 0x54, 0x41};
	
	// Bootloader versions of the binary formats.
	public static final int EHX2_BOOT_VERSION = 0;
	public static final int EBIN_BOOT_VERSION = 1001;
	
	// Interface attributes.
	private XBeeDevice xbeeDevice;
	private XBeeFirmware xbeeFirmware;
	private AbstractXBeeSerialPort xbeeSerialPort;
	private String port;
	
	/**
	 * Holds the bootloader-reported version from getHWVersionBootloaderStep onwards and must be
	 * non-null before updateFirmwareStep.
	 */
	private String hardwareVersion = "";
	/**
	 * Decimal. 1000 or more selects the .ebin file and binary parsing.
	 */
	private int bootloaderVersion = 0;
	/**
	 * 0 selects mode EMBER; any other value selects PROPRIETARY.
	 */
	private int protocolVersion = 0;
	private int compatibilityNumber = 0;
	
	private boolean modemUpdateRequired = false;
	private boolean bootloaderUpdateRequired = false;
	private boolean firmwareDowngrade = false;

	private boolean stopped = false;
	
	/**
	 * When false, missing modem firmware is not downloaded, and the modem step ends successfully
	 * without flashing.
	 */
	private boolean forceModemFWDownload = true;
	
	private boolean isCellular = false;
	
	private boolean forceModemUpdate = false;
	
	private CellularModemManager modemManager;
	
	/**
	 * Port parameters captured when the connection was first opened, put back before and after the
	 * modem update.
	 */
	private XBeeSerialPortParameters currentParams;
	/**
	 * Values saved by the pre-configuration steps; null means nothing to restore.
	 */
	private XBeeMode currentMode = null;
	private String currentBaudRate = null;
	private Boolean currentPythonAutoStart = null;
	
	private IPreferencesListener prefsListener;
	
	private String modemVersionName;
	
	/**
	 * Downloads missing modem firmware by default.
	 */
	public FirmwareUpdater(XBeeDevice device, String port, XBeeFirmware xbeeFirmware, IOperationProgressListener listener) {
		this(device, port, xbeeFirmware, listener, true);
	}
	
	public FirmwareUpdater(XBeeDevice device, String port, XBeeFirmware xbeeFirmware, IOperationProgressListener listener, boolean forceModemFWDownload) {
		super(listener);
		this.xbeeDevice = device;
		this.port = port;
		this.xbeeFirmware = xbeeFirmware;
		this.forceModemFWDownload = forceModemFWDownload;
		this.prefsListener = XBeeAddon.getPreferencesListener();
		this.isCellular = XBeeAddon.isCellularFirmware(xbeeFirmware);
	}

	/**
	 * Updates the firmware of the local module.
	 * 
	 * @param forceToRecoveryMode {@code true} if the device needs to be forced to recovery mode. {@code false} otherwise.
	 * 
	 * @return {@code true} if the operation completed successfully, {@code false} otherwise.
	 */
	public boolean updateLocalFirmware(boolean forceToRecoveryMode) {
		return updateLocalFirmware(forceToRecoveryMode, false);
	}
	
	/**
	 * Returns {@code true} if the operation completed successfully, {@code false} otherwise.
	 * 
	 * @param forceToRecoveryMode {@code true} if the device needs to be forced to recovery mode. {@code false} otherwise.
	 * @param forceModemUpdate {@code true} to force the modem update to the latest version. {@code false} otherwise.
	 * 
	 * @return {@code true} if the operation completed successfully, {@code false} otherwise.
	 */
	public boolean updateLocalFirmware(boolean forceToRecoveryMode, boolean forceModemUpdate) {
		// Two entry paths. With no XBeeDevice, the module must already be in, or be forced into,
		// the bootloader on port. With a device, the running application is first queried over AT
		// and then sent to programming mode. stopped is polled between steps, and every failure
		// closes the connection before returning false.
		stopped = false;
		modemUpdateRequired = false;
		this.forceModemUpdate = forceModemUpdate;
		// Create a progress monitor.
		beginMonitorTask("Updating XBee radio firmware...", -1, false);
		if (xbeeDevice == null) {
			// Check if the bootloader is active.
			if (!isBootloaderActive()) {
				// A null port means the port could not be opened; that error has already been
				// reported.
				if (xbeeSerialPort == null)					
					return false;
				
				throwError("There is not an active bootloader in the module.", true, false);
				
				if (stopped) {
					// Disconnect device.
					disconnectDevice();
					return false;
				}
				// Reset the module, and enter bootloader.
				if (resetAndEnterBootloader(false) == false) {
					if (XBeeAddon.isHeadless())
						addLogText("- Entering bootloader... ");
					throwError("There is not an active bootloader in the module.", false);
					
					// Disconnect device.
					disconnectDevice();
					return false;
				}
				
				if (XBeeAddon.isHeadless())
					addLogText("- Entering bootloader... ");
				addLogLine("[OK]");
			}
			
			// Check whether the cellular modem needs to be updated too.
			HardwareVersionEnum hve = HardwareVersionEnum.get(Integer.parseInt(xbeeFirmware.getHardwareVersion().toLowerCase().replace("0x", ""), 16));
			// Without a device the modem cannot be queried. A modem update is therefore assumed
			// whenever the firmware names a modem version for one of the listed cellular hardware
			// versions. The firmware HV is hex text with an optional "0x", e.g. "0x4A" gives 74.
			if (xbeeFirmware.getModemVersion() != null && (hve == HardwareVersionEnum.CELLULAR_CAT1_LTE_VERIZON
					|| hve == HardwareVersionEnum.CELLULAR_3_CAT1_LTE_ATT
					|| hve == HardwareVersionEnum.CELLULAR_3_LTE_M_ATT
					|| hve == HardwareVersionEnum.CELLULAR_3_CAT1_LTE_VERIZON
					|| hve == HardwareVersionEnum.CELLULAR_3_LTE_M_TELIT 
					|| hve == HardwareVersionEnum.CELLULAR_3_CAT1_GLOBAL
					|| hve == HardwareVersionEnum.CELLULAR_3_CAT1_NA
					|| hve == HardwareVersionEnum.CELLULAR_3_LTE_M_LOW_POWER
					|| hve == HardwareVersionEnum.CELLULAR_3_CAT4_GLOBAL
					|| hve == HardwareVersionEnum.CELLULAR_3_CAT4_NA)) {
				modemUpdateRequired = true;
			}
			// Reset the progress monitor for the previous steps.
			beginMonitorTask("Updating XBee radio firmware...", -1, false);
		} else {
			// The device path needs a serial interface and an open connection before any AT query.
			if (!initializeSerialConnection()) {
				return false;
			}
		}
		
		if (stopped) {
			// Disconnect device.
			disconnectDevice();
			return false;
		}
		
		// Check if there is a binary file for the selected firmware.
		if (!verifyFirmwareFileExistsStep()) {
			disconnectDevice();
			return false;
		}
		
		if (stopped) {
			// Disconnect device.
			disconnectDevice();
			return false;
		}
		
		// Check if a new bootloader will need to be uploaded.
		bootloaderUpdateRequired = isBootloaderUpdateRequired();			
		// This runs before programming mode because the device version is read with the VH AT
		// command on the device path, and from the Gecko signature without a device.
		if (bootloaderUpdateRequired) {
			String message = String.format("The target firmware selected is associated to a different bootloader version than "
					+ "the one running in the device. It is highly recommended to update the bootloader to the one required "
					+ "by the target firmware for a better stability in the module.\n\n%s", "Do you want to update the bootloader?");
		
			// Adapt the dialog message depending on the device bootloader version.
			if (deviceBootloaderVersion != null && compareBootloaderVersions(deviceBootloaderVersion, DESTRUCTIVE_BOOTLOADER_VERSION) != 1)
				message = String.format("The target firmware selected is associated to a different bootloader version than "
						+ "the one running in the device. It is highly recommended to update the bootloader to the one required "
						+ "by the target firmware for a better stability in the module.\n\n%s", "Notice that updating the bootloader"
						+ " will erase the configuration of your device. Do you want to update the bootloader?");

			if (!XBeeAddon.openQuestion("Bootloader update available", message)) {
				// Declining the first dialog skips the bootloader only if this second dialog
				// confirms; answering no here keeps the update.
				if (XBeeAddon.openQuestion("Skip bootloader update?", String.format(
						"In some cases, the bootloader update is required in order to update the firmware of the module. "
						+ "Skipping this step could result in errors during the firmware update process leaving the module in an inconsistent state.\n\n"
						+ "However, after a bootloader upgrade, a downgrade of the bootloader will not be possible. For further information "
						+ "please see Bootloader v%s Release Notes in the Digi website.\n\nAre you sure you want to skip the bootloader update step?\n\n",
						xbeeFirmware.getBootloaderVersion()), true))
					bootloaderUpdateRequired = false;
			}
		}
		
		addLogLine("[OK]");
		
		// Order on this path: HV over AT, then cellular modem work, then %P, then the port moves
		// to 38400 for the bootloader. The modem work must come before %P because it talks to the
		// running application.
		if (xbeeDevice != null) {
			// Recovery mode skips the AT hardware check, since the application may not answer.
			if (!forceToRecoveryMode) {
				// Get the hardware version to verify the selected firmware can be programmed to the module.
				if (!getHWVersionATStep()) {
					// Disconnect device.
					disconnectDevice();
					return false;
				}
			}
			
			if (stopped) {
				// Disconnect device.
				disconnectDevice();
				return false;
			}
			
			if (xbeeDevice.getXBeeProtocol() == XBeeProtocol.CELLULAR) {
				beginMonitorSubTask("Getting cellular modem information.", true);
				modemManager = new CellularModemManager(xbeeFirmware, xbeeDevice, this, listener, forceModemUpdate);
				
				// A failed modem query is treated as needing an update, so the pre-condition
				// checks below still run.
				try {
					modemUpdateRequired = modemManager.requiresModemUpdate(); 
				} catch (FirmwareUpdateException e) {
					modemUpdateRequired = true;
				}
				
				if (modemUpdateRequired) {
					beginMonitorSubTask("Verifying modem update pre-conditions.", true);
					
					// Verify the modem is compatible with this cellular firmware.
					String fileName = modemManager.getModemFileNameToFlash();
					if (fileName == null || !modemManager.canBeUpdated(fileName)) {
						modemUpdateRequired = false;
						throwError((fileName == null ? "Could not find any modem version to flash." : 
									String.format("Modem version '%s' is not compatible with this device " +
												  "due to hardware limitations of the Cellular modem. " +
												  "Please refer to the firmware release notes or contact " +
												  "Digi Technical Support with further questions.", fileName)), false);
						
						disconnectDevice();
						return false;
					}
					
					String errorMessage = determineModemUpdateProtocol();
					if (errorMessage != null) {
						modemUpdateRequired = false;
						
						throwError(errorMessage, false);
						
						// Disconnect device.
						disconnectDevice();
						return false;
					}
					
					addLogLine("[OK]");
					
					if (stopped) {
						disconnectDevice();
						return false;
					}
					
					// Make sure we have the modem firmware for the indicated version.
					if (!getCellularModemFirmwareStep()) {
						disconnectDevice();
						return false;
					}
					
					if (stopped) {
						disconnectDevice();
						return false;
					}
					
					// Check if we are performing a downgrade
					firmwareDowngrade = modemManager.isDowngrade();
					// A downgrade flashes the modem first, after FR and a 3 s wait, and the XBee
					// firmware afterwards. An upgrade does the reverse at the end of this method.
					if (firmwareDowngrade) {
						
						// If so, update the modem BEFORE updating the firmware
						
						// Force a reset of the device.
						try {
							XBeeConfiguration.sendATCommandAsync(xbeeDevice, new ATCommand(AT_COMMAND_FORCE_RESET), true);
							Thread.sleep(3000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						if (!updateModemFirmwareStep()) {
							disconnectDevice();
							return false;
						}
						
						if (stopped) {
							disconnectDevice();
							return false;
						}
					}
				}
				
				// Update progress monitor to continue with firmware update.
				beginMonitorTask("Updating XBee radio firmware...", -1, false);				
			}

			// Force the firmware to enter bootloader programming mode.
			if (!enterProgrammingModeStep()) {
				// Disconnect device.
				disconnectDevice();
				return false;
			}
			
			if (stopped) {
				// Disconnect device.
				disconnectDevice();
				return false;
			}
			
			// Configure the port to communicate with the bootloader.
			if (!configurePortStep()) {
				// Disconnect device.
				disconnectDevice();
				return false;
			}
		}
		
		if (stopped) {
			// Disconnect device.
			disconnectDevice();
			return false;
		}
		
		// Get the hardware version to verify the selected firmware can be programmed to the module.
		if (!getHWVersionBootloaderStep(forceToRecoveryMode)) {
			// Disconnect device.
			disconnectDevice();
			return false;
		}
		
		if (stopped) {
			// Disconnect device.
			disconnectDevice();
			return false;
		}
		
		// Check if BootLoader has to be updated.
		if (!updateBootloaderStep()) {
			// Disconnect device.
			disconnectDevice();
			return false;
		}
		
		if (stopped) {
			// Disconnect device.
			disconnectDevice();
			return false;
		}
		
		// Ember (Gecko menu) bootloaders skip everything below and are flashed by XMODEM. For the
		// rest the order matters. The region check needs compatibilityNumber and runs only for
		// values above 1 outside recovery mode. The bootloader version picks .ebin or .ehx2. The
		// baud change must precede 'I'. protocolVersion picks the EMBER or PROPRIETARY mode.
		if (!hardwareVersion.equals(HARDWARE_VERSION_EMBER)) {
			
			if (!forceToRecoveryMode) {
				// Get the compatibility number of the device.
				if (!checkCompatibilityNumberStep()) {
					// Disconnect device.
					disconnectDevice();
					return false;
				}
			}
			
			if (stopped) {
				// Disconnect device.
				disconnectDevice();
				return false;
			}
			
			// Check region (only for compatibility number > 1).
			if (!forceToRecoveryMode && compatibilityNumber > 1 && !checkRegionStep()) {
				// Disconnect device.
				disconnectDevice();
				return false;
			}
			
			if (stopped) {
				// Disconnect device.
				disconnectDevice();
				return false;
			}
			
			// Get the bootloader version of the device.
			if (!getBootloaderVersionStep()) {
				// Disconnect device.
				disconnectDevice();
				return false;
			}
			
			if (stopped) {
				// Disconnect device.
				disconnectDevice();
				return false;
			}
			
			// Send the change baud rate command to set the new higher baud rate for flashing.
			if (!changeBaudRateStep()) {
				// Disconnect device.
				disconnectDevice();
				return false;
			}
			
			if (stopped) {
				// Disconnect device.
				disconnectDevice();
				return false;
			}
			
			// Send the initialize command.
			if (!sendInitializeCommandStep()) {
				// Disconnect device.
				disconnectDevice();
				return false;
			}
			
			if (stopped) {
				// Disconnect device.
				disconnectDevice();
				return false;
			}
			
			// Get the bootloader protocol version.
			if (!getProtocolVersionStep()) {
				// Disconnect device.
				disconnectDevice();
				return false;
			}
			
			if (stopped) {
				// Disconnect device.
				disconnectDevice();
				return false;
			}
			
		}
		
		// The last step's result is returned; updateModemFirmwareStep closes the connection
		// itself.
		if (!modemUpdateRequired || firmwareDowngrade) {
			// If we only have to update the firmware or we are performing a downgrade
			// (where it already updated the modem)
			
			// Update the firmware.
			return updateFirmwareStep();
		} else {
			// Otherwise, we first have to update the firmware and THEN the modem
			
			// Trigger the firmware upgrade, so the modem gets updated next
			if (!updateFirmwareStep()) {
				// Disconnect device.
				disconnectDevice();
				return false;
			}
			
			if (stopped) {
				// Disconnect device.
				disconnectDevice();
				return false;
			}
			
			return updateModemFirmwareStep();
		}

	}

	/**
	 * Stops the firmware update process.
	 * 
	 * <p>Once the firmware update operation is stopped, the result and the progress monitor will be
	 * notified with a false value.</p>
	 */
	public void stopUpdate() {
		// Only sets a flag. It is checked between steps and once per page, so a blocking read or
		// sleep already in progress finishes first.
		stopped = true;
		if (modemManager != null)
			modemManager.stopUpdate();
	}

	/**
	 * Sends the AT command to enter in programming mode.
	 *
	 * @throws XBeeException 
	 */
	private void enterProgrammingMode() throws XBeeException {

		// The preferred route is %P in the running application. Without an OK status it falls back
		// to FR plus serial line signalling at 38400, with a 2000 ms and then an 8000 ms break,
		// and finally to DeviceRecoverer. Throws when FR is not acknowledged or recovery fails.
		ATCommandResponse response = null;

		// Change the port parameters, without hardware flow control.
		xbeeSerialPort.setPortParameters(new XBeeSerialPortParameters(xbeeSerialPort.getPortParameters().baudrate,
				xbeeSerialPort.getPortParameters().dataBits,
				xbeeSerialPort.getPortParameters().stopBits,
				xbeeSerialPort.getPortParameters().parity,
				FlowControl.NONE.getValue()));

		// The port is closed and reopened right after the parameter change, before any AT traffic.
		xbeeSerialPort.disconnect();
		xbeeSerialPort.connect();

		// Enter AT command mode.
		if (xbeeDevice.getMode() == XBeeMode.AT || xbeeDevice.getXBeeProtocol() == XBeeProtocol.XTEND || xbeeDevice.getXBeeProtocol() == XBeeProtocol.XTEND_DM) {
			// Failures to enter command mode are ignored; if %P then gets no OK status, the FR
			// fallback below runs.
			try {
				xbeeDevice.enterATCommandMode();
			} catch (InvalidModeException e) {
			} catch (XBeeException e) {}
		}

		// Send the programming mode command preserving the network settings.
		try {
			if (xbeeDevice.getXBeeProtocol() == XBeeProtocol.XTEND || xbeeDevice.getXBeeProtocol() == XBeeProtocol.XTEND_DM) {
				long temp = Long.valueOf(Long.parseLong(xbeeDevice.get64bitAddress().toString().substring(8), 16));
				// XTend units get a %P argument derived from the address text after index 8, read
				// as hex. The result is always between 0 and 0x3FFF and is sent as 4 hex digits.
				// For a suffix of 00000000 it is (64206 + 0 + 57532) % 16384 = 7050, i.e. 0x1B8A.
				int networkID = (int)((64206L + temp + 57532L) % 0x4000);
				response = XBeeConfiguration.sendATCommand(xbeeDevice, new ATCommand(AT_COMMAND_PROGRAMMING_MODE, HexUtils.integerToHexString(networkID, 4)), false, listener);
			} else {
				// In AT mode the argument goes as hex text, in API mode as the raw bytes.
				if (xbeeDevice.getMode() == XBeeMode.AT) {
					response = XBeeConfiguration.sendATCommand(xbeeDevice, new ATCommand(AT_COMMAND_PROGRAMMING_MODE,
							HexUtils.byteArrayToHexString(PRESERVE_NW_SETTINGS_DATA)), false, listener);
				} else {
					response = XBeeConfiguration.sendATCommand(xbeeDevice, new ATCommand(AT_COMMAND_PROGRAMMING_MODE,
							PRESERVE_NW_SETTINGS_DATA), false, listener);
				}
			}
		} catch (Exception e) { }

		// Check whether the device entered programming mode.
		if (response != null && response.getResponseStatus() == ATCommandStatus.OK) {
			// Excellent.
		} else {
			try {
				// Waits the library guard time before the command-mode sequence is attempted
				// again.
				Thread.sleep(XBee.getGuardTime());
			} catch (InterruptedException e) { }

			// Enter AT command mode.
			if (xbeeDevice.getMode() == XBeeMode.AT || xbeeDevice.getXBeeProtocol() == XBeeProtocol.XTEND || xbeeDevice.getXBeeProtocol() == XBeeProtocol.XTEND_DM) {
				try {
					xbeeDevice.enterATCommandMode();
				} catch (InvalidModeException e) {
				} catch (XBeeException e) { }
			}

			// Unlike the %P attempt, an exception from FR is not caught and leaves this method.
			response = XBeeConfiguration.sendATCommand(xbeeDevice, new ATCommand(AT_COMMAND_FORCE_RESET), false, listener);

			// After FR is acknowledged, DTR high, RTS low and a 2000 ms break are applied while
			// the module resets. The port then moves to 38400 to look for a bootloader prompt.
			if (response != null && response.getResponseStatus() == ATCommandStatus.OK) {
				// Excellent.

				// Put the DTR pin high.
				xbeeSerialPort.setDTR(true);

				// Reset the current RTS status.
				xbeeSerialPort.setRTS(false);

				// Send a break signal to the module.
				xbeeSerialPort.sendBreak(2000);

				// Reset the current RTS status.
				xbeeSerialPort.setRTS(false);

				// Try 38400.
				changeBaudRate(Baudrate.BD_38400.getValue());
				if (!isProgrammingMode()) {
					// Put the DTR pin high.
					xbeeSerialPort.setDTR(true);

					// Reset the current RTS status.
					xbeeSerialPort.setRTS(false);

					// Send a break signal to the module.
					xbeeSerialPort.sendBreak(8000);

					// Reset the current RTS status.
					xbeeSerialPort.setRTS(false);

					// Check if we are in programming mode.
					if (!isProgrammingMode()) {
						// Try to reset the module and enter the bootloader.
						if (!resetAndEnterBootloader(true))
							throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not reset the module.");
					}
				}
			} else {
				throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not reset the module.");
			}
		}
	}

	/**
	 * Returns the bootloader version number or character of the bootloader.
	 * 
	 * <p>- If the bootloader menu prompt is found at 115200 bauds, it returns "ember".</p>
	 * <p>- For old bootloaders, it returns "100A" or "100B".</p>
	 * <p>- Otherwise, it returns the version number read from the bootloader.</p>
	 * 
	 * @return The bootloader version number or the bootloader character indicator.
	 * 
	 * @throws IOException 
	 * @throws XBeeException 
	 */
	private String getBootloaderVersion() throws IOException, XBeeException {

		// First probes for the proprietary bootloader at the current baud rate, sending 'B' and
		// reading until its 'U' prompt. With no 'U' and no old version text, it falls back to the
		// Gecko menu at 115200. Returns "" when neither answers. After the fallback the port stays
		// at 115200; only the read timeout is restored.
		int backupTimeout = xbeeSerialPort.getReadTimeout();
		int readBytes = 0;
		byte[] responseDataBuffer = new byte[256];
		String bootloaderVersion = "";

		// Set read timeout.
		xbeeSerialPort.setReadTimeout(50);

		// Purge serial port buffers.
		xbeeSerialPort.purge();

		long timeout = System.currentTimeMillis() + 200;
		while (readBytes == 0 && System.currentTimeMillis() < timeout) {
			// 'B' is resent after every 50 ms read until the first byte arrives or 200 ms pass, so
			// several requests may be queued. The first reply byte starts the answer.
			xbeeSerialPort.writeData(COMMAND_BOOTLOADER_VERSION.getBytes());
			readBytes = xbeeSerialPort.readData(responseDataBuffer, 1);
		} 

		ArrayList<Byte> alBytes = new ArrayList<Byte>();

		// Read response.
		String temp = "";
		timeout = System.currentTimeMillis() + 5000; // This could take up to 5 seconds.
		// Bytes are collected until 'U', a 50 ms silence, or 5 s. The 'U' is appended to
		// bootloaderVersion but not to alBytes, so alBytes holds only the version bytes.
		while (readBytes > 0 && System.currentTimeMillis() < timeout) {

			// Reset temp and get a new read.
			temp = new String(new byte[]{responseDataBuffer[0]});
			bootloaderVersion += temp;
			if (temp.equals(PROMPT_GEN3))
				break;

			alBytes.add(responseDataBuffer[0]);

			// Read next byte.
			readBytes = xbeeSerialPort.readData(responseDataBuffer, 1);
		} 

		// "100A" or "100B" may appear anywhere in the received text and take precedence over the
		// bytes read.
		if (temp.equals(PROMPT_GEN3) || bootloaderVersion.contains(BOOTLOADER_VERSION_OLD_A) || bootloaderVersion.contains(BOOTLOADER_VERSION_OLD_B)) {
			// The proprietary bootloader ends its answer with the 'U' prompt.
			if (bootloaderVersion.contains(BOOTLOADER_VERSION_OLD_A))
				bootloaderVersion = BOOTLOADER_VERSION_OLD_A;
			else if (bootloaderVersion.contains(BOOTLOADER_VERSION_OLD_B))
				bootloaderVersion = BOOTLOADER_VERSION_OLD_B;
			else if (alBytes.size() > 0) {

				byte[] bytes = new byte[alBytes.size()];
				for (int i = 0; i < alBytes.size(); i++) {
					bytes[i] = alBytes.get(i);
				}

				String tempVersion = new String(bytes);

				// Check if the version string is a number.
				try {
					Integer.parseInt(tempVersion);
				} catch (Exception e) {
					// If not, use the numeric value of each byte.
					tempVersion = "";
					// Numeric text such as "166" is kept as it is. Otherwise each byte's signed
					// decimal value is concatenated, so {0x01, 0x2C} becomes "144". A byte of 0x80
					// or more adds a '-', e.g. "1-112", which then fails Integer.parseInt in
					// getBootloaderVersionStep.
					for (int i = 0; i < bytes.length; i++) {
						tempVersion += bytes[i];
					}
				}
				bootloaderVersion = tempVersion;
			}

		} else {
			// Clear buffer and write the carrier return.
			bootloaderVersion = "";

			// Set proper baud rate.
			changeBaudRate(Baudrate.BD_115200.getValue());

			xbeeSerialPort.purge();

			// Verify we are in bootloader menu.
			String data = "";
			// Up to three attempts, each sending CR and reading for up to 2500 ms. The accumulated
			// text, trimmed, must end with "BL >". Each attempt starts a fresh buffer.
			for (int intents = 3; intents > 0; intents--) {
				if (!data.equals(BOOTLOADER_VERSION_EMBER)) {
					xbeeSerialPort.setReadTimeout(TIMEOUT_STANDARD);
					xbeeSerialPort.writeData(CHAR_CARRIER_RETURN.getBytes());
					timeout = System.currentTimeMillis() + TIMEOUT_READ_BOOTLOADER_VERSION;

					// The value returned by readDataBlocking is used as the byte count for copyOf,
					// so each chunk adds exactly the bytes read.
					readBytes = xbeeSerialPort.readDataBlocking(responseDataBuffer);
					StringBuilder dataBuilder = new StringBuilder();
					while (!data.equals(BOOTLOADER_VERSION_EMBER) && System.currentTimeMillis() < timeout) {

						dataBuilder.append(new String(Arrays.copyOf(responseDataBuffer, readBytes)));
						if (dataBuilder.toString().trim().endsWith(PROMPT_GECKO_115200)) {
							data = BOOTLOADER_VERSION_EMBER;
							break;
						}
						readBytes = xbeeSerialPort.readDataBlocking(responseDataBuffer);
					}
				} else {
					break;
				}
			}

			// "ember" is a sentinel meaning the Gecko menu prompt was seen. It is never text
			// received from the device.
			if (data.equals(BOOTLOADER_VERSION_EMBER)) {
				bootloaderVersion = BOOTLOADER_VERSION_EMBER;
			}
		}

		xbeeSerialPort.setReadTimeout(backupTimeout);
		return bootloaderVersion;
	}

	/**
	 * Returns the bootloader protocol version of the module.
	 * 
	 * @return The bootloader protocol version.
	 *
	 * @throws IOException 
	 * @throws FirmwareUpdateException 
	 */
	private final int getProtocolVersion() throws IOException, FirmwareUpdateException {

		// Only the first reply byte matters: 'U' gives 0, a decimal digit gives that digit, and
		// anything else gives 0. A multi-digit version would be read as its first digit. No byte
		// within 500 ms throws.
		int readBytes = 0;
		byte[] responseDataBuffer = new byte[256];

		// Send the command.
		xbeeSerialPort.writeData(COMMAND_PROTOCOL_VERSION.getBytes());

		long timeout = System.currentTimeMillis() + 500;
		while (readBytes == 0 && timeout > System.currentTimeMillis()) {
			readBytes = xbeeSerialPort.readData(responseDataBuffer, 1);
		} 

		if (readBytes == 0) {
			throw new FirmwareUpdateException("Communication with modem lost.");
		}

		// A 'U' answer (0x55) means protocol version 0.
		byte[] lastByte = PROMPT_GEN3.getBytes();
		if (responseDataBuffer[0] == lastByte[0]) {
			return 0;
		}

		// The rest of the answer is dropped so it cannot be taken as the reply to the next
		// command.
		xbeeSerialPort.purge();

		String temp = new String(new byte[]{responseDataBuffer[0]});
		try {
			Integer.parseInt(temp);
		} catch (NumberFormatException e) {
			return 0;
		}

		return Integer.parseInt(temp);
	}

	/**
	 * Changes the baud rate of the device without closing the serial connection.
	 * 
	 * @param newBaudrate New baud rate to be set to the port.
	 * @throws XBeeException
	 */
	private void changeBaudRate(int newBaudrate) throws XBeeException {

		reConfigurePort(newBaudrate);
	}

	/**
	 * Returns the hardware version of the module.
	 * 
	 * @return The hardware version as a hexadecimal string ("0x..").
	 *
	 * @throws IOException 
	 * @throws XBeeException 
	 * @throws FirmwareUpdateException 
	 */
	private String getHardwareVersion() throws IOException, XBeeException, FirmwareUpdateException {

		// Runs getBootloaderVersion first. A result of "" means no bootloader answered, and the
		// ember sentinel returns HARDWARE_VERSION_EMBER without sending 'V'. Otherwise the 'V'
		// answer must reach 17 bytes within 1000 ms. getDeviceCompatibilityNumber reads byte 4 of
		// that same answer.
		long timeout = 0;
		int readBytes = 0;
		byte[] responseDataBuffer = new byte[256];
		byte[] response = null;
		int responseLength = 0;

		// Get the bootloader version.
		String bootloaderVersion = getBootloaderVersion();

		if (bootloaderVersion.equals("")) {
			throw new FirmwareUpdateException("Bootloader not responding.");
		}

		// Check if bootloader is ember bootloader.
		if (bootloaderVersion.equals(BOOTLOADER_VERSION_EMBER)) {
			return HARDWARE_VERSION_EMBER;
		}

		// Clear data in the serial port buffer.
		xbeeSerialPort.purge();

		// Set read timeout.
		xbeeSerialPort.setReadTimeout(50);

		// Send the command.
		xbeeSerialPort.writeData(COMMAND_HW_VERSION.getBytes());

		if (bootloaderVersion.equals(BOOTLOADER_VERSION_OLD_A) || bootloaderVersion.equals(BOOTLOADER_VERSION_OLD_B)) {
			// The hardware version command is not supported by these bootloader versions.
			throw new FirmwareUpdateException("Unsupported bootloader version (too old).");
		}

		// The answer is 17 bytes long and the second one is the hardware version.
		response = new byte[17];
		timeout = System.currentTimeMillis() + TIMEOUT_BOOTLOADER_DISPLAY;

		// Wait for the response or timeout.
		while (responseLength < 17 && timeout > System.currentTimeMillis()) {

			// Read available bytes.
			readBytes = xbeeSerialPort.readData(responseDataBuffer, 17 - responseLength);

			if (readBytes > 0) {
				// Add to response buffer.
				System.arraycopy(responseDataBuffer, 0, response, responseLength, readBytes);
				responseLength += readBytes;
			}
		}

		if (responseLength < 17) {
			throw new FirmwareUpdateException("Incomplete hardware version string.");
		}

		return "0x" + HexUtils.byteToHexString(response[1]); // 2 byte hex string.
	}

	/**
	 * Close the serial port.
	 */
	public void closePort() {
		if (xbeeSerialPort != null) {
			xbeeSerialPort.disconnect();
		}
	}

	/**
	 * Closes the device connection and re-configures the port for bootloader programming.
	 * 
	 * @throws XBeeException
	 */
	private void configurePortForBootloader() throws XBeeException {
		// The device object is disconnected first, so only the raw port talks to the bootloader
		// from here on.
		if (xbeeDevice != null) {
			xbeeDevice.disconnect();
		}

		reConfigurePort(Baudrate.BD_38400.getValue());
		if (!xbeeSerialPort.isConnected()) {
			xbeeSerialPort.connect();
		}
	}

	/**
	 * Changes the baud rate of the serial connection.
	 * 
	 * @param baudrate New baud rate to be set to the port.
	 * @throws XBeeException
	 */
	private void reConfigurePort(int baudrate) throws XBeeException {

		// Always sets 8 data bits, 1 stop bit, no parity and no flow control, whatever was used
		// before. With the FTD2XX interface the parameters are applied with the port open, so a
		// closed port is opened for the change and closed again, keeping its open/closed state.
		final boolean connected = xbeeSerialPort.isConnected();
		if (XBee.getDefaultInterface() == SerialPortInterface.JAVAFTD2XX) {
			if (!connected) {
				xbeeSerialPort.connect();
			}
		}
		xbeeSerialPort.setPortParameters(new XBeeSerialPortParameters(baudrate, DataBits.DATA_8.getValue(),
				StopBits.SB_1.getValue(), Parity.NONE.getValue(), FlowControl.NONE.getValue()));
		if (XBee.getDefaultInterface() == SerialPortInterface.JAVAFTD2XX) {
			if (!connected) {
				xbeeSerialPort.disconnect();
			}	
		}
	}

	/**
	 * Sends the initialize command.
	 * 
	 * @throws IOException 
	 * @throws FirmwareUpdateException 
	 */
	private void sendInitializeCommand() throws IOException, FirmwareUpdateException {

		// Waits up to 4 s for one byte, reading 10 ms at a time. Only 'U' is accepted; any other
		// first byte, or silence, throws.
		int bytesRead = 0;
		byte[] response = new byte[256];

		// Set read timeout.
		xbeeSerialPort.setReadTimeout(10);

		// Send the command
		xbeeSerialPort.writeData(COMMAND_INIT.getBytes());

		// Read response
		long timeout = System.currentTimeMillis() + 4000;
		while (bytesRead == 0 && timeout > System.currentTimeMillis()) {
			bytesRead = xbeeSerialPort.readData(response, 1);
		} 

		byte[] lastByte = PROMPT_GEN3.getBytes();
		if (bytesRead == 0 || response[0] != lastByte[0]) {
			throw new FirmwareUpdateException("Communication with modem lost.");
		}
	}

	/**
	 * Sends the command to change the baud rate of the bootloader.
	 * @return The new baud rate value.
	 * 
	 * @throws IOException 
	 * @throws FirmwareUpdateException 
	 * @throws XBeeException 
	 */
	private int changeBaudRate() throws IOException, FirmwareUpdateException, XBeeException {

		// Always listens for the full 300 ms after 'R' and keeps every byte. A reply such as
		// "115200U" switches the host port to 115200 at once, before the next command. A reply
		// starting with 'U', or only one byte long, means the bootloader stays at 38400.
		// Unparsable digits return -1 and leave the port unchanged.
		int bytesRead = 0;
		int readBytes = 0;
		byte[] temp = new byte[256];
		byte[] response = new byte[256];

		// Set read timeout.
		xbeeSerialPort.setReadTimeout(10);

		// Send the command.
		xbeeSerialPort.writeData(COMMAND_CHANGE_BAUDRATE.getBytes());

		// Read response.
		long timeout = System.currentTimeMillis() + 300;
		while (timeout > System.currentTimeMillis()) {
			readBytes = xbeeSerialPort.readData(temp, 1);
			if (readBytes > 0) {
				System.arraycopy(temp, 0, response, bytesRead, readBytes);
				bytesRead += readBytes;
			}
		}

		if (bytesRead == 0) {
			throw new FirmwareUpdateException("Communication with modem lost.");
		}

		int baudrate = -1;

		byte[] lastByte = PROMPT_GEN3.getBytes();
		if (bytesRead > 1 && response[0] != lastByte[0]) {
			// Read the new baud rate.
			String value = "";
			for (int i = 0; i < bytesRead; i++) {
				// Check if last byte is U.
				if (response[i] == lastByte[0])
					break;
				value += new String(new byte[]{response[i]});
			}

			try {
				baudrate = Integer.parseInt(value);
			} catch (NumberFormatException e) {}

			// 38400 is skipped because the port already runs at that rate when talking to the
			// bootloader on this path.
			if (baudrate != -1 && baudrate != Baudrate.BD_38400.getValue()) {
				// Set the new baud rate.
				changeBaudRate(baudrate);
			}
		} else {
			baudrate = Baudrate.BD_38400.getValue();
		}

		return baudrate;
	}

	/**
	 * Sends the ember bootloader firmware load command.
	 * @throws IOException 
	 * @throws FirmwareUpdateException 
	 */
	private void runEmberBLFunction1() throws IOException, FirmwareUpdateException {

		// Sends menu option '1' and discards one echo byte (1 s timeout). It then reads a byte
		// every 100 ms, with 500 ms timeouts, for up to 3000 ms until 'C', the XMODEM receiver's
		// request to start. Without 'C' the transfer does not begin.
		byte lastByte = -1;
		int bytesRead = 0;
		byte[] response = new byte[256];

		// Send the command.
		xbeeSerialPort.writeData(CHAR_1.getBytes());

		// Set read timeout.
		xbeeSerialPort.setReadTimeout(TIMEOUT_BOOTLOADER_DISPLAY);

		// Read response
		xbeeSerialPort.readData(response, 1);

		xbeeSerialPort.setReadTimeout(TIMEOUT_STANDARD * 5);

		// Read response until finds a 'C'.
		long timeout = System.currentTimeMillis() + TIMEOUT_READ_C;
		while (lastByte != CHAR_C.getBytes()[0] && System.currentTimeMillis() < timeout) {
			bytesRead = xbeeSerialPort.readData(response, 1);
			if (bytesRead > 0) {
				lastByte = response[0];
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) { }
		} 

		if (lastByte != CHAR_C.getBytes()[0]) {
			throw new FirmwareUpdateException("Could not start the upload process.");
		}
	}

	/**
	 * Sends the ember bootloader exit command.
	 * @throws IOException 
	 */
	private void runEmberBLFunction2() throws IOException {
		// Sends '2' and drains the reply until a '2' has been seen or a read returns nothing. Used
		// both after a successful transfer and to leave the menu when an image is rejected.
		byte lastByte = -1;
		int bytesRead = 0;
		byte[] response = new byte[256];

		// Clear data in serial port buffer.
		xbeeSerialPort.purge();

		// Send the command.
		xbeeSerialPort.writeData(CHAR_2.getBytes());

		// Read response until finds a '2' or there is no more data.
		bytesRead = xbeeSerialPort.readData(response, 1);
		while (bytesRead > 0 && lastByte != CHAR_2.getBytes()[0]) {
			lastByte = response[0];
			bytesRead = xbeeSerialPort.readData(response, 1);
		} 
	}

	/**
	 * Starts the firmware update process.
	 * 
	 * @throws IOException 
	 * @throws FirmwareUpdateException 
	 */
	private void updateFirmwareXmodem() throws IOException, FirmwareUpdateException {

		// Send new line.
		xbeeSerialPort.writeData(CHAR_CARRIER_RETURN.getBytes());
		// The CR brings up the Gecko menu. The pause and purge drop its text, and a further 5 s
		// passes before option '1' is chosen.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) { }
		
		// Clear data in serial port buffer.
		xbeeSerialPort.purge();
		
		// Wait before starting the upload process.
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) { }

		// Send the command.
		runEmberBLFunction1();

		// Transfer the firmware.
		transferFirmwareFile(true, -1, -1);

		// Wait until we see the "BL >" menu prompt.
		try {
			// The result is not used. The call only reads until the "BL >" prompt returns or the
			// attempts time out, so '2' is sent after the menu is back. Only an XBeeException
			// stops here.
			this.getBootloaderVersion();
		} catch (XBeeException e) {
			throw new FirmwareUpdateException("Could not access the bootloader menu. > " + e.getMessage());
		}

		// Send the command.
		runEmberBLFunction2();

		addLogLine(" [OK]");
		waitForReset();
	}

	/**
	 * Starts the firmware update process.
	 * 
	 * @param bootloaderVersion The current bootloader version of the module.
	 * @param protocolVersion The current bootloader protocol version of the module.
	 * 
	 * @throws FirmwareUpdateException
	 * @throws IOException 
	 */
	private void updateFirmwareProprietary(int bootloaderVersion, int protocolVersion) throws FirmwareUpdateException, IOException {

		// Order: pages, then 'F' with one reply byte discarded, purge, then 'C' to verify. The
		// verify answer may take up to TIMEOUT_APP_LAUNCH (30 s), and only 'U' passes.
		int readBytes = 0;
		byte[] responseDataBuffer = new byte[256];

		// Set read timeout.
		xbeeSerialPort.setReadTimeout(TIMEOUT_READ_C);

		// Flush both buffers.
		xbeeSerialPort.purge();

		// Transfer the firmware file.
		transferFirmwareFile(false, bootloaderVersion, protocolVersion);

		// Process was successful.

		// Set read timeout.
		xbeeSerialPort.setReadTimeout(500);

		addLogLine(" [OK]");

		// Send the finish command.
		xbeeSerialPort.writeData(COMMAND_FINISH.getBytes());

		xbeeSerialPort.readData(responseDataBuffer, 1);

		// Clear data in serial port buffer.
		xbeeSerialPort.purge();

		beginMonitorSubTask("Verifying flash.", true);
		// Verify image (find the last byte ACK U).
		xbeeSerialPort.writeData(COMMAND_VERIFY.getBytes());

		// Wait for the response.
		long timeout = System.currentTimeMillis() + TIMEOUT_APP_LAUNCH;
		while (readBytes == 0 && System.currentTimeMillis() < timeout) {
			try {
				readBytes = xbeeSerialPort.readData(responseDataBuffer, 1);
			} catch (IOException e) {
				// An IOException whose message contains "rxReadyCount" counts as a passed
				// verification and stands in for the 'U' byte. Any other IOException is rethrown.
				if (e.getMessage().contains("rxReadyCount"))
					readBytes = 1; // Just force it to exit the loop and consider it a success programming
				else
					throw e;
				responseDataBuffer[0] = TRANSFER_ACK;
				break;
			}
		}

		if (readBytes == 0) {
			throw new FirmwareUpdateException("Communication with modem lost.");
		}

		// Check if verify was successful (TRANSFER_ACK).
		if (responseDataBuffer[0] != TRANSFER_ACK) {
			throw new FirmwareUpdateException("Image verification error.");
		}

		addLogLine(" [OK]");

		waitForReset();
	}

	/**
	 * Sends the firmware to the module.
	 * 
	 * @throws IOException 
	 * @throws FirmwareUpdateException 
	 */
	private void transferXModem(ArrayList<MemPage> memPages) throws IOException, FirmwareUpdateException {

		int readBytes = 0;
		byte[] responseDataBuffer = new byte[256];
		byte packetSequence = 0x01; // first packet sequence to be transmitted is 1.
		int pagesTransferred = 1; // used for progress monitor.
		boolean pageTransferSucceeded = false;
		int tries = XMODEM_TRIES; // number of tries to retry before give up.
		int auxCounter = 0;
		int lastProgress = 0, counter = 0;
		int size = 0;

		// The 10 s timeout applies to every ACK wait below. Purging before each frame keeps a
		// stale NAK or 'C' from an earlier attempt from being taken as the reply.
		xbeeSerialPort.setReadTimeout(TIMEOUT_READ_XMODEM_ACK);

		// Clear input/output buffers.
		xbeeSerialPort.purge();

		// Checked once per page, so a stop request takes effect between frames, never in the
		// middle of a 10 s wait.
		for (int index = 0; index < memPages.size(); index++) {

			if (stopped) {
				throw new FirmwareUpdateException("Firmware update stopped.");
			}

			pageTransferSucceeded = false;
			MemPage memPage = memPages.get(index);

			// Calculate the current progress.
			size = memPages.size();
			// With 3 pages this gives 33, 66 and 100, because pagesTransferred starts at 1.
			int currentProgress = pagesTransferred * 100 / size;

			// Send data to the module.
			beginMonitorSubTask("Programming module:    %%PERCENT%%%".replace("%%PERCENT%%", "" + currentProgress), false);

			// A missing reply within 10 s, a NAK or a 'C' each cost one try. The count is restored
			// to XMODEM_TRIES only after a page is acknowledged.
			while (!pageTransferSucceeded && tries > 0) {

				auxCounter = 0;

				// Prepare packet with header.
					/*
					 * Packet.
					 * 	<SOH><PacketSequence><-PacketSequence><PacketData><Verification>
					 * 	1 - SOH
					 *  1 - Packet Sequence
					 *  1 - -Packet Sequence
					 * 128 - Packet Data
					 *  2 - Verification.
					 */
				byte[] outBuffer = new byte[133];

				// Add SOH
				outBuffer[auxCounter++] = XMODEM_SOH;

				// Add sequence packets.
				outBuffer[auxCounter++] = packetSequence;
				// The complement is computed on the signed value and cast back, so it always
				// equals the bitwise inverse. 0x01 gives 0xFE, and 0x80 (-128) gives 255 + 128 =
				// 383, which truncates to 0x7F.
				outBuffer[auxCounter++] = (byte) (0xFF - packetSequence);

				// Add data.
				try {
					// A page fills the data bytes between offset 3 and the two verification bytes.
					// A shorter page leaves zero padding. Only a page longer than 130 bytes
					// overflows the 133-byte frame and raises the block size error.
					System.arraycopy(memPage.getPageBytes(), 0, outBuffer, auxCounter, memPage.getPageBytes().length);
				} catch (IndexOutOfBoundsException e) {
					throw new FirmwareUpdateException("Block size error. Maybe the firmware to flash is not compatible with the module.");
				}

				// Add the verification bytes to the packet.
				outBuffer[outBuffer.length - 2] = memPage.getPageVerification()[0];
				outBuffer[outBuffer.length - 1] = memPage.getPageVerification()[1];

				// Purge serial port buffers.
				xbeeSerialPort.purge();

				// Send page.
				xbeeSerialPort.writeData(outBuffer);

				// Start waiting for the ACK or NAK after sending a packet should wait at most 10 seconds.
				readBytes = xbeeSerialPort.readData(responseDataBuffer, 1);
				if (readBytes == 0) {
					tries--;
					continue;
				}

				/*
				 * Check the first received byte.
				 * Should be XMODEM_ACK, XMODEM_NAK or "C".
				 */
				if (responseDataBuffer[0] == XMODEM_ACK) {

					pageTransferSucceeded = true;

				} else if (responseDataBuffer[0] != XMODEM_NAK && responseDataBuffer[0] != CHAR_C.getBytes()[0]) {

					/*
					 * Try to check if there is some incomplete error string.
					 * This will mean that the firmware is not supported by the module.
					 */
					String temp = "";

					// Lower the timeout.
					xbeeSerialPort.setReadTimeout(10);

					// Check if there is any string to read.
					readBytes = xbeeSerialPort.readData(responseDataBuffer, 1);
					// Drains whatever the bootloader sends, using the 10 ms timeout. Only bytes
					// from space to '}' are kept, so the exception text is the readable part and
					// may be empty.
					while (readBytes > 0) {

						// Store the data in readed byte in temp.
						if (responseDataBuffer[0] >= " ".getBytes()[0] && responseDataBuffer[0] <= "}".getBytes()[0]) {
							temp += new String(new byte[]{responseDataBuffer[0]});
						}
						readBytes = xbeeSerialPort.readData(responseDataBuffer, 1);
					}
					throw new FirmwareUpdateException(temp);

				} else {
					tries--;
				}
			}

			/*
			 * Check the last received byte.
			 * Should be XMODEM_ACK or XMODEM_NAK or "C".
			 */
			if (responseDataBuffer[0] == XMODEM_NAK || tries <= 0) {
				// The loop ends only on an ACK or when tries reach 0, so this fires when all
				// attempts for the page failed.
				throw new FirmwareUpdateException("Error verifying the page written.");
			}

			// Because packetSequence is a signed byte, the sum never reaches 255: positive bytes
			// stop at 127, and negative ones give sums from -127 to 0. So % 0xFF never changes the
			// value, and the sequence runs 0x01…0x7F, 0x80…0xFF, 0x00, 0x01, wrapping like modulo
			// 256. For example 0x7F gives 127 + 1 = 128, stored as 0x80, and 0xFF (-1) gives 0.
			packetSequence = (byte) ((packetSequence + 1) % 0xFF);
			pagesTransferred++;

			// Reset tries value for the next packet.
			tries = XMODEM_TRIES;
			monitorWorked(1);
			lastProgress = printTransferProgress(lastProgress, currentProgress, counter++);
		}

		// Send EOT (End Of Transmission) to finish XMODEM.
		xbeeSerialPort.writeData(new byte[]{XMODEM_EOT});

		// Read response.
		xbeeSerialPort.setReadTimeout(100);
		// After EOT, any text arriving within about 1 s (100 ms per byte) is collected. No reply
		// at all counts as success; "invalid firmware" anywhere in the text, in any case, fails
		// the upload.
		readBytes = xbeeSerialPort.readData(responseDataBuffer, 1);
		long timeout = System.currentTimeMillis() + 1000;
		String temp = "";
		while (readBytes > 0 && System.currentTimeMillis() < timeout) {
			temp += new String(new byte[]{responseDataBuffer[0]});
			readBytes = xbeeSerialPort.readData(responseDataBuffer, 1);
		} 

		if (temp.toLowerCase().contains(XMODEM_ERROR_MSG)) {
			throw new FirmwareUpdateException("Error uploading image. > Invalid firmware.");
		}
	}

	/**
	 * Sends the firmware to the module.
	 * 
	 * @throws FirmwareUpdateException
	 * @throws IOException 
	 */
	private void transferProprietary(ArrayList<MemPage> memPages, int verificationType) throws IOException, FirmwareUpdateException {

		int readBytes = 0;
		byte[] responseDataBuffer = new byte[256];
		boolean pageTransferSucceeded = false;
		int retriesChecksum = CHECKSUM_TRIES;
		int retriesVerify = VERIFY_TRIES;
		int pageNumber = -1;
		int counter = 0, lastProgress = 0, pagesTransferred = 0;

		// Send data to the module.
		for (int index = 0; index < memPages.size(); index++) {

			if (stopped) {
				throw new FirmwareUpdateException("Firmware update stopped.");
			}

			pageNumber = -1;
			pageTransferSucceeded = false;
			MemPage memPage = memPages.get(index);

			int currentProgress = ((index + 1) * 100) / memPages.size();

			beginMonitorSubTask("Programming module:    %%PERCENT%%%".replace("%%PERCENT%%", "" + currentProgress), false);
			// Checksum and verify failures have separate budgets of 3. A page can therefore be
			// sent up to 5 times (two failures of each kind, then one more) before the third
			// failure of one kind throws. Any reply byte other than the two error codes counts as
			// programmed.
			while (!pageTransferSucceeded && retriesChecksum > 0 && retriesVerify > 0) {

				// Send command.
				xbeeSerialPort.writeData(COMMAND_PROGRAM_PAGE.getBytes());

				// Send page information.
				byte[] indexByteArray = memPage.getIndexByteArray();
				// The index and verification arrays go out in reverse element order, so {0x01,
				// 0x02} is written as 0x02, 0x01. The page data itself is written unchanged.
				byte[] temp = new byte[indexByteArray.length];
				for (int i = 0; i < indexByteArray.length; i++) {
					temp[i] = indexByteArray[indexByteArray.length - i - 1];
				}
				xbeeSerialPort.writeData(temp);

				// Send data (page).
				xbeeSerialPort.writeData(memPage.getPageBytes());

				byte[] pageVerification = memPage.getPageVerification();
				temp = new byte[pageVerification.length];
				for (int i = 0; i < pageVerification.length; i++) {
					temp[i] = pageVerification[pageVerification.length - i - 1];
				}
				xbeeSerialPort.writeData(temp);

				// Read response.
				readBytes = xbeeSerialPort.readData(responseDataBuffer, 1);
				// The read timeout here is the 3000 ms set in updateFirmwareProprietary. Silence
				// for that long aborts the whole transfer instead of retrying the page.
				if (readBytes == 0) {
					throw new FirmwareUpdateException("Communication with modem lost.");
				}
				// Check the first received byte.
				// Should be TRANSFER_ERROR_CHECKSUM, TRANSFER_ERROR_VERIFY or "U" (programmed)

				if (responseDataBuffer[0] == TRANSFER_ERROR_CHECKSUM) {

					// Checksum error.
					retriesChecksum--;
					beginMonitorSubTask("Programming module:    %%PERCENT%%% (Checksum error, resending data)".replace("%%PERCENT%%", "" + currentProgress), false);

					// Check the retries to reply to the module.
					if (retriesChecksum == 0) {
						throw new FirmwareUpdateException("Checksum error.");
					}
				} else if (responseDataBuffer[0] == TRANSFER_ERROR_VERIFY) {

					// Verification error.
					retriesVerify--;
					beginMonitorSubTask("Programming module:    %%PERCENT%%% (Page program failure, reprogramming page)".replace("%%PERCENT%%", "" + currentProgress), false);

					// Check the retries to reply to the module.
					if (retriesVerify == 0) {
						throw new FirmwareUpdateException("Exceeded the number of retries.");
					}
				} else {
					// Page programmed successfully.
					pageTransferSucceeded = true;
				}
			}

			pageNumber = -1;
			retriesChecksum = CHECKSUM_TRIES;
			retriesVerify = VERIFY_TRIES;
			monitorWorked(1);
			lastProgress = printTransferProgress(lastProgress, currentProgress, counter++);
		}
	}

	/**
	 * Transfers the firmware file using the selected transfer protocol.
	 * 
	 * @param xmodem {@code true} if the XMODEM protocol should be used, {@code false} for the proprietary protocol.
	 * @param bootloaderVersion The current bootloader version of the module.
	 * @param protocolVersion The current bootloader protocol version of the module.
	 * 
	 * @throws FirmwareUpdateException
	 * @throws IOException 
	 */
	private void transferFirmwareFile(boolean xmodem, int bootloaderVersion, int protocolVersion) throws FirmwareUpdateException, IOException {


		// Read firmware file.
		String filePath = getFWBinaryFile(xmodem, bootloaderVersion);

		// Get the transfer mode.
		int mode = getFWTransferMode(filePath, xmodem); // 0: XMODEM, 1: EMBER, 2: PROPRIETARY

		// Mode 0 goes through XMODEM; modes 1 and 2 both use the page protocol.
		FirmwareFile firmwareFile = getFWFile(filePath, mode, xmodem, bootloaderVersion); 
		ArrayList<MemPage> memPages = getFWMemPages(firmwareFile, mode);

		// The monitor total is the page count; both transfer methods report one unit per page.
		beginMonitorTask("Updating XBee radio firmware...", memPages.size(), false);

		// Get update method depending on the transfer mode.
		if (!xmodem && mode != 0) {
			// PROPRIETARY.
			transferProprietary(memPages, mode);
		} else {
			// XMODEM.
			transferXModem(memPages);
		}
	}

	/**
	 * Get the firmware binary file path depending on the accessor and bootloader version of the device.
	 * 
	 * @param xmodem true if the bootloader is a base one
	 * @param bootloaderVersion bootloader version of the device
	 * @return The path of the firmware binary
	 */
	public String getFWBinaryFile(boolean xmodem, int bootloaderVersion) {

		// Choice order: if <path>.gbl exists, use .apponly.gbl when it exists and no bootloader
		// update is pending, else the full .gbl. A .gbl wins even for the proprietary path.
		// Without a .gbl, a proprietary transfer with bootloader version 1000 or more uses .ebin;
		// anything else uses .ehx2.
		String filePath = xbeeFirmware.getBinaryFilePath();
		if (new File(filePath + ".gbl").exists()) {

			boolean appOnlyExists = new File(filePath + ".apponly.gbl").exists();

			// updateBootloaderStep clears bootloaderUpdateRequired after flashing, so the app-only
			// image is picked afterwards. When the bootloader is bundled the flag stays set, and
			// the full .gbl is sent.
			if (!bootloaderUpdateRequired && appOnlyExists) {
				filePath += ".apponly.gbl";
			} else {
				filePath += ".gbl";
			}
		} else if (!xmodem && bootloaderVersion >= 1000) {
			filePath += ".ebin";
		} else {
			filePath += ".ehx2";
		}
		return filePath;
	}

	/**
	 * Gets the mode in which the firmware file should be transferred.
	 * 
	 * @param fileLocation the location of the firmware file.
	 * @param xmodem use a transfer protocol for X-Modem instead of Proprietary.
	 * @return The transfer mode: 0 for XMODEM, 1 for EMBER and 2 for PROPRIETARY.
	 */
	public int getFWTransferMode(String fileLocation, boolean xmodem) {

		// Reads the protocolVersion field, so on the proprietary path it must run after
		// getProtocolVersionStep. XMODEM or any .gbl forces 0, whatever that field holds.
		int mode = 0;
		if (xmodem || fileLocation.endsWith(".gbl")) {
			// Mode XMODEM.
			mode = 0;
		} else if (protocolVersion == 0) {
			// Mode EMBER.
			mode = 1;
		} else {
			// Mode PROPRIETARY.
			mode = 2;
		}
		return mode;
	}

	/**
	 * Returns the binary file in the necessary format (EHX or GBL depending on mode) to be transferred to the device.
	 * 
	 * @param fileLocation the location of the firmware file.
	 * @param mode the transfer mode to be used
	 * @param xmodem Indicates if XMODEM protocol is used.
	 * @return The binary file in the correct format.
	 * @throws FirmwareUpdateException
	 * @throws IOException
	 */
	public FirmwareFile getFWFile(String fileLocation, int mode, boolean xmodem) throws FirmwareUpdateException, IOException {
		return getFWFile(fileLocation, mode, xmodem, -1);
	}
	
	/**
	 * Returns the binary file in the necessary format (EHX or GBL depending on mode) to be transferred to the device.
	 * 
	 * @param fileLocation The location of the firmware file.
	 * @param mode The transfer mode to be used.
	 * @param xmodem Indicates if XMODEM protocol is used.
	 * @param bootloaderVersion The bootloader version of the device.
	 * 
	 * @return The binary file in the correct format.
	 * 
	 * @throws FirmwareUpdateException  
	 * @throws IOException 
	 */
	public FirmwareFile getFWFile(String fileLocation, int mode, boolean xmodem, int bootloaderVersion) throws FirmwareUpdateException, IOException {

		boolean isHex = false;
		boolean isLegacyGBL = false;

		// Parse firmware version.
		int pageSize = ParsingUtils.hexStringToInt(xbeeFirmware.getFlashPageSize());

		if (xmodem) {
			// Using XMODEM, any file that is not GBL is handled as an EHX file.
			isHex = (!fileLocation.endsWith(".gbl") ? true : false);
			isLegacyGBL = false;

		} else {
			// A non-.gbl file is hex and legacy only while bootloaderVersion is below 1000,
			// matching the .ehx2/.ebin split in getFWBinaryFile. The 3-argument overload passes
			// -1, so there a non-.gbl file is always hex.
			isHex = (!fileLocation.endsWith(".gbl") && bootloaderVersion < 1000 ? true : false);
			isLegacyGBL = isHex;
		}
		return new FirmwareFile(fileLocation, isHex, isLegacyGBL, pageSize, mode);
	}

	/**
	 * Returns the firmware memory pages. For the EMBER and PROPRIETARY modes only
	 * the pages that are not empty are returned.
	 * 
	 * @param firmwareFile the file containing the image the memory pages belong to
	 * @param mode the transfer mode that is going to be used to load the image to the device
	 * @return the memPages that will be used during the transmission
	 * @throws FirmwareUpdateException
	 * @throws IOException
	 */
	public ArrayList<MemPage> getFWMemPages(FirmwareFile firmwareFile, int mode) throws FirmwareUpdateException, IOException {

		ArrayList<MemPage> memPages;
		// Modes 1 and 2 send each page together with its index, so empty pages can be left out.
		// XMODEM frames carry only a running sequence, so every page must be sent.
		if (mode == 1 || mode == 2) {
			memPages = firmwareFile.getNotEmptyMemPages();
		} else {
			memPages = firmwareFile.getMemPages();
		}
		return memPages;
	}

	/**
	 * Waits for the module to reset and initialize the application.
	 * 
	 * The time is taken from the firmware update timeout, if defined.
	 */
	private void waitForReset() {
		// Defaults to 3000 ms when the firmware defines no timeout (-1). getWaitForResetTimeout
		// reports the same wait in seconds.
		waitForReset(xbeeFirmware.getUpdateTimeout() == -1 ? 3000L : xbeeFirmware.getUpdateTimeout());
	}
	
	/**
	 * Waits for the module to boot the application and initialize it, showing
	 * the progress on a taskMonitor during the timeout.
	 */
	private void waitForAppToLaunch() {
		// 30000 / 1000 = 30 one-second ticks. An interrupt ends the wait and the thread's
		// interrupt flag is set again.
		int timeToWait = TIMEOUT_APP_LAUNCH / 1000; // In s

		beginMonitorTask("Updating XBee radio firmware...", timeToWait, false);
		beginMonitorSubTask("Waiting for firmware application to launch.", false);
		for (int i = 0; i < timeToWait; i++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			monitorWorked(1);
		}
	}

	/**
	 * Returns whether there is an active bootloader in the module or not.
	 * 
	 * @return {@code true} if there is an active bootloader, {@code false} otherwise.
	 */
	private boolean isBootloaderActive() {
		return isBootloaderActive(false);
	}

	/**
	 * Returns whether there is an active bootloader in the module or not.
	 * 
	 * @param silent {@code true} to hide the logs, {@code false} to show them.
	 * 
	 * @return {@code true} if there is an active bootloader, {@code false} otherwise.
	 */
	public boolean isBootloaderActive(boolean silent) {

		if (!silent)
			beginMonitorSubTask("Looking for active bootloader.", true);

		// Any open port is closed, and a new one is created at 38400 8N1 without flow control. The
		// port name is taken from the old object when none was given.
		if (xbeeSerialPort != null && xbeeSerialPort.isConnected()) {
			xbeeSerialPort.disconnect();
		}

		if (xbeeSerialPort != null && this.port == null) {
			this.port = xbeeSerialPort.getPort();
		}

		// Configure the serial port parameters to connect to the device.
		XBeeSerialPortParameters params = new XBeeSerialPortParameters(Baudrate.BD_38400.getValue(),
				DataBits.DATA_8.getValue(), StopBits.SB_1.getValue(), Parity.NONE.getValue(), FlowControl.NONE.getValue());
		this.xbeeSerialPort = (AbstractXBeeSerialPort) XBee.getPortInterface(port, params);

		// Open the port.
		try {
			xbeeSerialPort.connect();
		} catch (XBeeException e) {
			throwErrorText("Error opening the serial connection. > " + e.getMessage());
			// Null tells updateLocalFirmware the port could not be opened at all, as distinct from
			// opened with no bootloader answering.
			this.xbeeSerialPort = null;
			return false;
		}

		// Verify the connected device is in programming mode.
		try {
			// getHardwareVersion either throws or returns a non-null string, so returning here
			// means a bootloader answered. On exception the port is closed, but the field keeps
			// its object.
			if (getHardwareVersion() != null) {
				// It is in programming mode, we can proceed.
				if (!silent) {
					addLogLine("[OK]");
					addLogLine("        Module is in programming mode.");
				}
				return true;
			}

		} catch (Exception e) {
			xbeeSerialPort.disconnect();
		}

		return false;
	}

	/**
	 * Forces the device to reset and enter in programming mode.
	 * 
	 * @param silent {@code true} to hide the logs, {@code false} to show them.
	 * 
	 * @return {@code true} if the reset was performed successfully, {@code false} otherwise.
	 */
	private boolean resetAndEnterBootloader(boolean silent) {

		if (!silent)
			beginMonitorSubTask("Resetting and entering bootloader.", true);

		// Only result 2 from recoverDevice counts as success. Result 5 also reports the
		// recoverer's message unless silent; other values fail quietly. The port is then set to
		// 38400 and opened.
		DeviceRecoverer recoverer = new DeviceRecoverer(xbeeSerialPort, 1, listener);
		int result = recoverer.recoverDevice();

		if (result == 5) {
			if (!silent)
				throwError(recoverer.getErrorMessage(), false);

			return false;
		} else if (result != 2) {
			return false;
		}

		try {
			reConfigurePort(Baudrate.BD_38400.getValue());
		} catch (XBeeException e) {
			if (!silent)
				throwError("Could not configure the serial port to communicate with the bootloader. > " + e.getMessage(), false);

			return false;
		}

		// Open the port.
		try {
			xbeeSerialPort.connect();
		} catch (XBeeException e) {
			if (!silent)
				throwError("Error opening the serial connection. > " + e.getMessage(), false);

			return false;
		}

		return true;
	}

	/**
	 * Initializes serial communication over the selected serial port.
	 * 
	 * @return {@code true} if the serial communication was successfully configured, {@code false} otherwise.
	 */
	private boolean initializeSerialConnection() {
		// Only serial interfaces are accepted. The port parameters are captured after connecting
		// so they can be put back before the modem update.
		if (xbeeDevice.getXBeeInterface() instanceof AbstractXBeeSerialPort) {
			this.xbeeSerialPort = (AbstractXBeeSerialPort) xbeeDevice.getXBeeInterface();
			if (!connectDeviceWithRetries())
				return false;
		} else {
			throwError("Selected radio module has an invalid connection interface.", false);
			return false;
		}
		currentParams = xbeeSerialPort.getPortParameters();
		return true;
	}

	/**
	 * Verifies if the device is in programming mode or not.
	 * 
	 * @return {@code true} if the device is in programming mode, {@code false} otherwise.
	 */
	private boolean isProgrammingMode() {

		// Sends CR and one more byte and waits up to 200 ms for one reply byte; 'U' or 'S' counts
		// as a bootloader prompt. Callers switch the port to 38400 first.
		byte[] response = new byte[16];
		int bytesRead = 0;

		// Try to get the prompt from the device
		long timeout = System.currentTimeMillis() + 200;
		try {
			xbeeSerialPort.writeData(CHAR_CARRIER_RETURN.getBytes());
			xbeeSerialPort.writeData(new byte[]{0x41});

			while(bytesRead == 0 && timeout > System.currentTimeMillis()){
				bytesRead = xbeeSerialPort.readData(response, 1);

				// Check for a bootloader prompt (U or S).
				if (bytesRead > 0 && response[0] == PROMPT_GEN3.getBytes()[0] || response[0] == PROMPT_GECKO_38400.getBytes()[0]) {
					return true;
				} else if (bytesRead > 0) {
					System.out.println("PG MODE PROMPT: " + response[0]);
				}
			}
		} catch (IOException e) {
			return false;
		}
		return false;
	}

	/**
	 * Gets the hardware version through AT command.
	 * 
	 * @return {@code true} if the operation was successful, {@code false} otherwise.
	 */
	private boolean getHWVersionATStep() {
		// Get the device and modem hardware versions to verify
		// it is compatible with the selected firmware.
		beginMonitorSubTask("Getting device information.", true);
		// Send AT Command to module.
		try {
			hardwareVersion = XBeeConfiguration.readParameter(xbeeDevice, AT_COMMAND_HW_VERSION, listener);
		} catch (XBeeException e) {
			throwError("Could not get the device information. > " + e.getMessage(), false);
			return false;
		}

		if (hardwareVersion != null) {
			// The first HV byte is mapped through HardwareVersion and written as at least two
			// lower-case hex digits, so 10 becomes "0x0a". Firmware and device strings are
			// compared ignoring case.
			String prefix = Integer.toHexString(HardwareVersion.get(HexUtils.hexStringToByteArray(hardwareVersion)[0]).getValue());
			int diff = 2 - prefix.length();
			for (int i = 0; i < diff; i++)
				prefix = "0" + prefix;
			hardwareVersion = "0x" + prefix;
		}

		// Verify the answer.
		if (hardwareVersion == null) {
			throwError("Could not get the device information.", false);
			return false;
		} else if (!xbeeFirmware.getHardwareVersion().toLowerCase().equals(hardwareVersion.toLowerCase())) {
			throwError("The selected firmware is not compatible with the radio module.", false);
			return false;
		} else {
			addLogLine("[OK]");
			// Cleared on success; getHWVersionBootloaderStep must set it again before
			// updateFirmwareStep reads it.
			hardwareVersion = null;
		}

		return true;
	}

	/**
	 * Sets the module into programming mode.
	 * 
	 * @return {@code true} if the operation was successful, {@code false} otherwise.
	 */
	private boolean enterProgrammingModeStep() {
		beginMonitorSubTask("Entering programming mode.", true);

		// Force the firmware to enter bootloader programming mode.
		try {
			enterProgrammingMode();
		} catch (XBeeException e) {
			throwError("Could not enter programming mode. > " + e.getMessage(), false);
			return false;
		}
		addLogLine("[OK]");
		return true;
	}

	/**
	 *  Configures the module for bootloading.
	 *  
	 * @return {@code true} if the operation was successful, {@code false} otherwise.
	 */
	private boolean configurePortStep() {
		beginMonitorSubTask("Configuring port for bootloader.", true);
		// Configure the port to communicate with the bootloader.
		try {
			configurePortForBootloader();
		} catch (XBeeException e) {
			throwError("Could not configure the serial port to communicate with the bootloader. > " + e.getMessage(), false);
			return false;
		}
		addLogLine("[OK]");
		return true;
	}

	/**
	 * Gets the hardware version from the bootloader.
	 * 
	 * @param forceToRecoveryMode The flag indicating if recovery mode is forced.
	 * 
	 * @return {@code true} if the operation was successful, {@code false} otherwise.
	 */
	private boolean getHWVersionBootloaderStep(boolean forceToRecoveryMode) {
		// The ember sentinel and recovery mode both skip the comparison with the firmware's
		// hardware version. The sentinel is logged as N/A.
		beginMonitorSubTask("Getting hardware version.", true);

		// Get the hardware version from the selected firmware.
		String firmwareHWVersion = xbeeFirmware.getHardwareVersion();		

		// Get the hardware version of the device.
		try {
			hardwareVersion = getHardwareVersion();
		} catch (IOException e) {
			throwError("Could not read the hardware version of the radio module. > " + e.getMessage(), false);
			return false;
		} catch (XBeeException e) {
			throwError("Could not read the hardware version of the radio module. > " + e.getMessage(), false);
			return false;
		} catch (FirmwareUpdateException e) {
			throwError("Could not read the hardware version of the radio module. > " + e.getMessage(), false);
			return false;
		}

		// Verify the answer.
		if (hardwareVersion == null) {
			throwError("Could not read the hardware version of the radio module. > ", false);
			return false;
		} else if (!forceToRecoveryMode && !hardwareVersion.toLowerCase().equals(HARDWARE_VERSION_EMBER)
				&& !firmwareHWVersion.toLowerCase().equals(hardwareVersion.toLowerCase())) {
			throwError("Hardware version is not compatible with the specified firmware.", false);
			return false;
		} else {
			addLogLine("[OK]");
			if (hardwareVersion.toLowerCase().equals(HARDWARE_VERSION_EMBER))
				addLogLine("        " + "Hardware version: %%HW_VERSION%%".replace("%%HW_VERSION%%", "N/A"));
			else
				addLogLine("        " + "Hardware version: %%HW_VERSION%%".replace("%%HW_VERSION%%", hardwareVersion));
		}

		return true;
	}

	/**
	 * Gets the region lock of the device in bootloader mode.
	 * 
	 * @return The region of the device.
	 * 
	 * @throws IOException
	 */
	private XBeeRegion getDeviceRegion() throws IOException {  

		int readBytes = 0;
		int bytesRead = 0;
		byte[] temp = new byte[256];
		byte[] response = new byte[256];

		// Clear data in the serial port buffer.
		xbeeSerialPort.purge();

		// Send the command.
		xbeeSerialPort.writeData(COMMAND_REGION.getBytes());

		// Read response.
		long timeout = System.currentTimeMillis() + 300;
		while (timeout > System.currentTimeMillis()) {
			readBytes = xbeeSerialPort.readData(temp, 1);
			if (readBytes > 0) {
				System.arraycopy(temp, 0, response, bytesRead, readBytes);
				bytesRead += readBytes;
			}
		}

		// Fewer than two bytes within 300 ms returns ALL. Otherwise the first byte, read as a
		// signed value, is the region id.
		int id = XBeeRegion.ALL.getID();
		if (bytesRead > 1) {
			id = response[0];
		}
		return XBeeRegion.get(id);
	}  

	/**
	 * Gets the compatibility number of the device in bootloader mode.
	 * 
	 * @return The compatibility number of the device.
	 * 
	 * @throws IOException
	 */
	private int getDeviceCompatibilityNumber() throws IOException {  

		int readBytes = 0;
		int bytesRead = 0;
		byte[] temp = new byte[256];
		byte[] response = new byte[256];

		// Clear data in the serial port buffer.
		xbeeSerialPort.purge();

		// Send the command.
		xbeeSerialPort.writeData(COMMAND_HW_VERSION.getBytes());

		// Read response.
		long timeout = System.currentTimeMillis() + 300;
		while (timeout > System.currentTimeMillis()) {
			readBytes = xbeeSerialPort.readData(temp, 1);
			if (readBytes > 0) {
				System.arraycopy(temp, 0, response, bytesRead, readBytes);
				bytesRead += readBytes;
			}
		}

		// Same 'V' command as getHardwareVersion, reading byte 4. Fewer than two bytes gives 0,
		// and so does an answer of 2 to 4 bytes, since the buffer starts zeroed.
		int value = 0;
		if (bytesRead > 1) {
			value = response[4];
		}
		return  value;
	}  

	/**
	 * Updates the firmware of the module.
	 * 
	 * @return {@code true} if the operation was successful, {@code false} otherwise.
	 */
	private boolean updateFirmwareStep() {
		// hardwareVersion holds the value from getHWVersionBootloaderStep; the ember sentinel
		// routes to XMODEM.
		if (hardwareVersion.equals(HARDWARE_VERSION_EMBER))
			return updateFirmwareXmodemStep();
		else
			return updateFirmwareProprietaryStep();
	}

	/**
	 * Updates the firmware of the module through the Xmodem protocol.
	 */
	private boolean updateFirmwareXmodemStep() {
		boolean res = false;

		// Check if we will be able to perform the update.
		// Do we have a compatible bootloader to flash the binary?
		if (checkGeckoCompatibility()) 
		{
			try {
				addLogText("- Transferring XBee radio firmware... ");
				printTransferHeader();
				updateFirmwareXmodem();
			} catch (IOException e) {
				throwError("Could not program the radio module. > " + e.getMessage(), false);
				disconnectDevice();
				return false;
			} catch (FirmwareUpdateException e) {
				throwError("Could not program the radio module. > " + e.getMessage(), false);
				disconnectDevice();
				return false;
			}
			addLogLine(" [OK]");
			res = true;

		} else {
			// The rejected image is not sent; '2' leaves the menu and the step returns false.
			throwError("Invalid firmware image. > Device's bootloader is not compatible with this firmware image.", false);
			try {
				this.runEmberBLFunction2(); // Exit the ember bootloader
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Disconnects on every outcome, success included. A following modem update reconnects the
		// device itself.
		disconnectDevice();
		return res;
	}

	/**
	 * Reads the module bootloader version.
	 * 
	 * @return {@code true} if the operation was successful, {@code false} otherwise.
	 */
	private boolean getBootloaderVersionStep() {
		beginMonitorSubTask("Getting bootloader version.", true);
		// Get bootloader version.
		String bootloaderVersionStr = null;
		try {
			bootloaderVersionStr = getBootloaderVersion();
			if (bootloaderVersionStr.equals(BOOTLOADER_VERSION_OLD_A) || bootloaderVersionStr.equals(BOOTLOADER_VERSION_OLD_B)) {
				// Old bootloader versions are not supported.
				throwError("Unsupported bootloader version (too old).", false);
				return false;
			}
			try {
				// Only decimal text is accepted; "" or signed byte strings such as "1-112" fail
				// here.
				bootloaderVersion = Integer.parseInt(bootloaderVersionStr);
			} catch (Exception e) {
				throwError("Could not get the bootloader version > Invalid bootloader version.", false);
				return false;
			}

		} catch (IOException e) {
			throwError("Could not get the bootloader version. > " + e.getMessage(), false);
			return false;
		} catch (XBeeException e) {
			throwError("Could not get the bootloader version. > " + e.getMessage(), false);
			return false;
		}

		addLogLine("[OK]");
		addLogLine("        " + "Bootloader version: %%BOOT_VERSION%%".replace("%%BOOT_VERSION%%", bootloaderVersion + ""));
		return true;
	}

	/**
	 * Reads the module bootloader protocol version.
	 * 
	 * @return {@code true} if the operation was successful, {@code false} otherwise.
	 */
	private boolean getProtocolVersionStep() {
		beginMonitorSubTask("Getting bootloader protocol version.", true);

		try {
			protocolVersion = getProtocolVersion();
		} catch (IOException e) {
			throwError("Could not get the bootloader protocol version. > " + e.getMessage(), false);
			return false;
		} catch (FirmwareUpdateException e) {
			throwError("Could not get the bootloader protocol version. > " + e.getMessage(), false);
			return false;
		}

		addLogLine("[OK]");
		addLogLine("        " + "Bootloader protocol version: %%PROTOCOL_VERSION%%".replace("%%PROTOCOL_VERSION%%", protocolVersion + ""));
		return true;
	}

	/**
	 * Sends the initialize command to the module.
	 * 
	 * @return {@code true} if the operation was successful, {@code false} otherwise.
	 */
	private boolean sendInitializeCommandStep() {
		beginMonitorSubTask("Initializing modem.", true);
		try {
			sendInitializeCommand();
		} catch (IOException e) {
			throwError("Could not initialize the update process. > " + e.getMessage(), false);
			return false;
		} catch (FirmwareUpdateException e) {
			throwError("Could not initialize the update process. > " + e.getMessage(), false);
			return false;
		}
		addLogLine("[OK]");
		return true;
	}

	/**
	 * Changes the baud rate of the serial communication.
	 * 
	 * @return {@code true} if the operation was successful, {@code false} otherwise.
	 */
	private boolean changeBaudRateStep() {
		beginMonitorSubTask("Upgrading baud rate.", true);
		int bootloaderBaudrate = -1;
		try {
			bootloaderBaudrate = changeBaudRate();
		} catch (IOException e) {
			throwError("Could not upgrade the baud rate. > " + e.getMessage(), false);
			return false;
		} catch (FirmwareUpdateException e) {
			throwError("Could not upgrade the baud rate. > " + e.getMessage(), false);
			return false;
		} catch (XBeeException e) {
			throwError("Could not upgrade the baud rate. > " + e.getMessage(), false);
			return false;
		}
		addLogLine("[OK]");
		addLogLine("        Flashing with a baud rate of " + bootloaderBaudrate);
		return true;
	}

	/**
	 * Checks the region compatibility.
	 * 
	 * @return {@code true} if the operation was successful, {@code false} otherwise.
	 */
	private boolean checkRegionStep() {
		XBeeRegion value;
		XBeeRegion regionLock = XBeeRegion.ALL;
		try {
			beginMonitorSubTask("Checking region compatibility.", true);
			value = getDeviceRegion();
			// Passes when the device region allows any, or the firmware lock is SKIP. Otherwise
			// the two regions must be identical.
			if (!value.allowsAny() && getRegionLock(xbeeFirmware) != XBeeRegion.SKIP && value != getRegionLock(xbeeFirmware)) {
				throwError(String.format("Region of module (%s) differs from firmware one (%s)", value, getRegionLock(xbeeFirmware)), false);
				return false;
			}
		} catch (IOException e) {
			throwError("Could not check region. > " + e.getMessage(), false);
			return false;
		}
		addLogLine("[OK]");
		addLogLine("        " + String.format("Region of module matches the firmware one (%s)", value));
		return true;
	}

	/**
	 * Checks the compatibility number.
	 * 
	 * @return {@code true} if the operation was successful, {@code false} otherwise.
	 */
	private boolean checkCompatibilityNumberStep() {
		// Reset so a failed read cannot leave a value from an earlier run; the region check
		// depends on it.
		compatibilityNumber = 0;
		try {
			beginMonitorSubTask("Checking compatibility number.", true);
			compatibilityNumber = getDeviceCompatibilityNumber();
			
			int checksum = 0;
			try {
				// The firmware number is hex text, e.g. "0A" is 10, so a device number of 11
				// fails. Unparsable text leaves 0, so then any device number above 0 fails.
				checksum = Integer.parseInt(xbeeFirmware.getCompatibilityNumber(), 16);
			} catch (NumberFormatException e) {
			}
			if (compatibilityNumber > checksum) {
				throwError(String.format("Hardware compatibility number (%s) is greater than the firmware (%s)", compatibilityNumber, checksum), false);
				return false;
			}
		} catch (IOException e) {
			throwError("Could not check compatibility number. > " + e.getMessage(), false);
			return false;
		}
		addLogLine("[OK]");
		addLogLine("        " + String.format("Hardware compatibility number (%s) supported", compatibilityNumber));
		return true;
	}

	/**
	 * Updates the firmware of the module through the proprietary protocol.
	 * 
	 * @return {@code true} if the operation was successful and the update was performed,
	 * {@code false} otherwise.
	 */
	private boolean updateFirmwareProprietaryStep() {
		// Update the firmware.
		try {
			addLogText("- Transferring XBee radio firmware... ");
			printTransferHeader();
			updateFirmwareProprietary(bootloaderVersion, protocolVersion);
		} catch (IOException e) {
			throwError("Could not program the radio module. > " + e.getMessage(), false);
			disconnectDevice();
			return false;
		} catch (FirmwareUpdateException e) {
			throwError("Could not program the radio module. > " + e.getMessage(), false);
			disconnectDevice();
			return false;
		}
		addLogLine(" [OK]");

		// The connection stays open when a modem update follows the firmware (the upgrade path),
		// because updateModemFirmwareStep continues from here.
		if (!modemUpdateRequired || firmwareDowngrade)
			disconnectDevice();
		return true;
	}
	
	/**
	 * Step in the firmware update process to retrieve the actual modem firmware to apply.
	 * 
	 * @return {@code true} if the cellular modem firmware is present in the system,
	 * 		   {@code false} otherwise.
	 */
	private boolean getCellularModemFirmwareStep() {
		// Check if the modem firmware already exists. If it doesn't, download it.
		if (!modemManager.modemFirmwareExists() && forceModemFWDownload) {
			addLogLine("        New cellular modem firmware needs to be downloaded.");
			if (!modemManager.downloadModemFirmware()) {
				throwError(modemManager.getErrorMessage(), false);
				return false;
			}
		}
		// Also true when the file is missing and downloading is disabled. updateModemFirmwareStep
		// then returns true without flashing.
		return true;
	}
	
	/**
	 * Determines the cellular modem update protocol that will be used to
	 * upload the modem firmware to the cellular device.
	 * 
	 * @return {@code null} if the update protocol was selected correctly, the error
	 *         message otherwise.
	 */
	private String determineModemUpdateProtocol() {
		final String ERROR_MULTIPLE_AVAILABLE_VERSIONS = "The modem version to flash was not specified. " +
														 "Please use -m option with the name of the modem version to flash.";
		final String ERROR_CANCELLED_BY_USER = "Firmware update aborted by the user.";
		final String ERROR_ONLY_FOAT_SUPPORTED = "The XBee firmware update operation requires also to update the cellular modem firmware, but the modem can only be updated in Windows.";
		
		// Returns null once a protocol is set on modemManager, otherwise an error text. The
		// default text is the missing -m option in headless mode and a user cancel otherwise.
		String errorMessage = ERROR_CANCELLED_BY_USER;
		if (XBeeAddon.isHeadless()) {
			errorMessage = ERROR_MULTIPLE_AVAILABLE_VERSIONS;
		}
		
		// Check if we have more than 1 version to ask the user to choose.
		boolean supportsFoatUpdate = modemManager.supportsUsbUpdate(false);
		// supportsUsbUpdate() and supportsPackagedUpdate() together lead to a user choice;
		// packaged alone leads to FOAT. supportsUsbUpdate(false) alone leads to USB, but only if
		// supportsUsbUpdate() also holds.
		boolean supportsUSBUpdate = modemManager.supportsUsbUpdate();
		boolean supportsPackagedUpgrade = modemManager.supportsPackagedUpdate();
		// The version dialog appears only when no name is set, the modem version is a regex, and
		// more than one version is available. A null answer aborts with the default text.
		boolean moreThanOneVersion = getModemVersionName() == null && xbeeFirmware.isModemVersionInRegexFormat() && 
				XBeeAddon.getAvailableModemVersions(xbeeFirmware, xbeeDevice).length > 1;
		
		if (moreThanOneVersion) {
			String modemVersionSelected = null;
			
			if (listener != null) {
				modemVersionSelected = listener.openModemVersionDialog(xbeeFirmware, xbeeDevice);
			}
			
			if (modemVersionSelected == null) {
				return errorMessage;
			}
			
			setModemVersionName(modemVersionSelected);
		}
		
		if (supportsUSBUpdate && supportsPackagedUpgrade) {
			// Both USB and FOAT updates are possible, so ask the user which option to use.
			int dialogReturn = XBeeAddon.openDialog("Cellular firmware update",
					QUESTION_CELLULAR_FW_UPDATE_OPTION, null, 6,
					new String[] { ModemUpdateProtocol.USB.getName(), ModemUpdateProtocol.FOAT.getName(), "Abort" }, 0);
			
			// Index 0 is USB and 1 is FOAT; Abort or closing the dialog ends with the default
			// error. When XBeeAddon.isXCTUDerived() holds, USB also needs confirmation from
			// listener.openModemUpdateUsbDialog.
			if (dialogReturn == 0 || dialogReturn == 1) {
				// Update based on the modem update protocol selected by the user
				boolean selected = true;
				if (dialogReturn == 0 && XBeeAddon.isXCTUDerived()) {
					if (listener != null) {
						selected = listener.openModemUpdateUsbDialog(false);
					}
				}

				if (selected) {
					modemManager.setUpdateProtocol(dialogReturn == 0 ? ModemUpdateProtocol.USB : ModemUpdateProtocol.FOAT);
					return null;
				}
			}
		} else if (supportsPackagedUpgrade) {
			// Firmware packaged updates are supported only. Ask the user if he wants to use OTA upload.
			if (prefsListener.getShowWarningModemFWUpdatePreference()) {
				boolean[] dialogReturn = XBeeAddon.openDontShowAgainQuestion("Cellular firmware update",
						"The XBee firmware update operation requires also to update the cellular modem firmware. This process may take up to 30 minutes.\n\nDo you want to continue anyway?");
				// dialogReturn[1] is the "don't show again" box, stored even when the answer is
				// no. dialogReturn[0] is the answer itself.
				if (dialogReturn[1]) {
					// Set the 'Don't show again' preference.
					prefsListener.setShowWarningModemFWUpdatePreference(false);
				}

				if (dialogReturn[0]) {
					modemManager.setUpdateProtocol(ModemUpdateProtocol.FOAT);
					return null;
				}
			} else {
				// The warning is disabled, so use FOAT directly.
				modemManager.setUpdateProtocol(ModemUpdateProtocol.FOAT);
				return null;
			}
		} else if (supportsFoatUpdate) {
			// USB updating is possible, but is it supported in this system?
			if (!supportsUSBUpdate) {
				// The USB route also requires supportsUsbUpdate(); without it this error replaces
				// the default one.
				return ERROR_ONLY_FOAT_SUPPORTED;
			}

			// USB updating is the only option.
			boolean selected = true;
			if (XBeeAddon.isXCTUDerived()) {
				if (listener != null) {
					selected = listener.openModemUpdateUsbDialog(true);
				}
			}

			if (selected) {
				modemManager.setUpdateProtocol(ModemUpdateProtocol.USB);
				return null;
			}
		}
		
		return errorMessage;
	}
	
	/**
	 * Step in the firmware update process in which the cellular module is updated.
	 * 
	 * @return {@code true} if the cellular modem firmware was uploaded successfully,
     * 		   {@code false} otherwise.
	 */
	public boolean updateModemFirmwareStep() {
		// Discover the device if there is none.
		if (xbeeDevice == null) {
			// Discover the device to start modem update.
			beginMonitorSubTask("Discovering cellular device.", true);

			// Reached without a device only on the bootloader-only path, so the module is
			// discovered again. There are up to 3 rounds: a scan with the cellular parameter sets,
			// then DeviceRecoverer and a discovery with the parameters it found. The first
			// discovered device is used.
			disconnectDevice();

			int retries = 3;
			XBeeDeviceDiscovery discoveryManager = null;
			String errorMessage = null;

			while (xbeeDevice == null && retries > 0) {
				try {
					xbeeDevice = XBee.getXBeeDevice(this.port, DEFAULT_BAUD_RATES_CELLULAR, DEFAULT_DATA_BITS,
							DEFAULT_PARITIES, DEFAULT_STOP_BITS, DEFAULT_FLOW_CONTROLS);

					if (xbeeDevice == null) {
						DeviceRecoverer recoverer = new DeviceRecoverer(this.port, listener);
						recoverer.recoverDevice();
						XBeeSerialPortParameters params = recoverer.getNewSerialPortParameters();

						discoveryManager = new XBeeDeviceDiscovery(this.port, params.baudrate, params.dataBits, params.parity,
								params.stopBits, params.flowControl, false, listener);

						ArrayList<XBeeDevice> discoveredDevices = discoveryManager.discoverDevices();

						if (!discoveredDevices.isEmpty())
							xbeeDevice = discoveredDevices.get(0);
					}

				} catch (XBeeException e) {
					errorMessage = "Could not discover the cellular device. > " + e.getMessage();
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) { }
				}
				retries--;
			}

			if (xbeeDevice == null) {
				if (errorMessage == null)
					errorMessage = "Could not discover the cellular device.";
				throwError(errorMessage, false);
				disconnectDevice();
				return false;
			}

			// Repeats the pre-checks of updateLocalFirmware, because no modem information was
			// available before the firmware update.
			initializeSerialConnection();

			addLogLine("[OK]");
			modemManager = new CellularModemManager(xbeeFirmware, xbeeDevice, this, listener, forceModemUpdate);
			
			beginMonitorSubTask("Getting cellular modem information.", true);
			try {
				modemUpdateRequired = modemManager.requiresModemUpdate(); 
			} catch (FirmwareUpdateException e) {
				modemUpdateRequired = true;
			}
			if (!modemUpdateRequired) {
				disconnectDevice();
				return true;
			}

			beginMonitorSubTask("Verifying modem update pre-conditions.", true);

			// Verify the modem is compatible with this cellular firmware.
			String fileName = modemManager.getModemFileNameToFlash();
			if (fileName == null || !modemManager.canBeUpdated(fileName)) {
				modemUpdateRequired = false;
				throwError((fileName == null ? "Could not find any modem version to flash." : 
					String.format("Modem version '%s' is not compatible with this device " +
								  "due to hardware limitations of the Cellular modem. " +
								  "Please refer to the firmware release notes or contact " +
								  "Digi Technical Support with further questions.", fileName)), false);

				disconnectDevice();
				return false;
			}

			String protocolError = determineModemUpdateProtocol();
			if (protocolError != null) {
				modemUpdateRequired = false;

				throwError(protocolError, false);

				// Disconnect device.
				disconnectDevice();
				return false;
			}

			addLogLine("[OK]");

			try {
				// FR is sent without waiting for its answer; a failure is only printed.
				XBeeConfiguration.sendATCommandAsync(xbeeDevice, new ATCommand(AT_COMMAND_FORCE_RESET), true);
			} catch (XBeeException e) {
				e.printStackTrace();
			}

			// Make sure we have the modem firmware for the indicated version.
			if (!getCellularModemFirmwareStep()) {
				disconnectDevice();
				return false;
			}
		}

		// Close the serial port before reconnecting the device.
		xbeeSerialPort.disconnect();

		// Nothing to do if the modem firmware is not available and its download is not forced.
		if (!modemManager.modemFirmwareExists() && !forceModemFWDownload) {
			disconnectDevice();
			return true;
		}
		
		// Reconnect the XBee.
		if (!this.xbeeDevice.isConnected()) {
			// The connection is released through the connections manager and reopened after 1 s.
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, PROCESS_ID_FIRMWARE_UPDATE, true);
			try {
				// Sleep added to avoid disconnect after connect.
				Thread.sleep(1000);
			} catch (InterruptedException e) { }

			if (!connectDeviceWithRetries()) {
				// There was an error connecting the device.
				disconnectDevice();
				return false;
			}
		}

		// Puts back the parameters captured by initializeSerialConnection, since the bootloader
		// steps reconfigured the same port object.
		if (currentParams != null && this.xbeeDevice.getXBeeInterface() instanceof AbstractXBeeSerialPort) {
			try {
				((AbstractXBeeSerialPort)this.xbeeDevice.getXBeeInterface()).setPortParameters(currentParams);
			} catch (XBeeException e) {
				e.printStackTrace();
			}
		}

		// Update the cellular modem firmware.
		if (!preConfigureModule()) {
			return false;
		}
		boolean ok = modemManager.updateModem();

		// Runs whether or not the modem update succeeded, so the saved BD, AP and PS values are
		// written back in both cases.
		restoreModule();

		if (!ok) {
			disconnectDevice();
			return false;
		}
		
		// On a downgrade the XBee firmware update still follows, so the connection stays open.
		if (!firmwareDowngrade)
			disconnectDevice();
		return true;
	}

	/**
	 * FOAT preparation runs first and cleans up after itself on failure. PS is disabled only when
	 * it reads exactly "1". Errors are ignored, since modules without Python reject PS.
	 */
	private boolean preConfigureModule() {
		if (modemManager.getUpdateProtocol() == ModemUpdateProtocol.FOAT) {
			if (!preConfigureModuleFoat()) {
				return false;
			}
		}

		// Disable Python autostart if running.
		try {
			if (AT_VALUE_ENABLED.equals(XBeeConfiguration.readParameter(xbeeDevice, AT_COMMAND_PYTHON_AUTOSTART, listener))) {
				currentPythonAutoStart = new Boolean(true);
				XBeeConfiguration.setParameter(xbeeDevice, AT_COMMAND_PYTHON_AUTOSTART, AT_VALUE_DISABLED, listener);
			}

		} catch (XBeeException e) {
			// It can happen that the module does not support Python and autostart fails, so just log it
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * FOAT settings are restored before PS. The PS flag is cleared after use, so a second call
	 * does not write again.
	 */
	private void restoreModule() {
		if (modemManager.getUpdateProtocol() == ModemUpdateProtocol.FOAT) {
			restoreModuleFoat();
		}
		// Enable Python autostart if it was enabled.
		if (currentPythonAutoStart != null && currentPythonAutoStart) {
			try {
				XBeeConfiguration.setParameter(xbeeDevice, AT_COMMAND_PYTHON_AUTOSTART, AT_VALUE_ENABLED, listener);

			} catch (XBeeException e) {
				e.printStackTrace();
			}
			currentPythonAutoStart = null;
		}
	}

	private boolean preConfigureModuleFoat() {
		//Prepare module for OTA.
		try {
			// Check if API is enabled.
			try {
				// A non-numeric AP leaves currentMode null. API mode is still set, and
				// restoreModuleFoat writes AP back only when currentMode is non-null.
				currentMode = XBeeMode.getById(Integer.parseInt(XBeeConfiguration.readParameter(xbeeDevice, AT_COMMAND_API_ENABLE, listener)));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				currentMode = null;
			}
			if (currentMode != XBeeMode.API) {
				XBeeConfiguration.setParameter(xbeeDevice, AT_COMMAND_API_ENABLE, String.valueOf(XBeeMode.API.getID()), listener);
				xbeeDevice.setMode(XBeeMode.API);
			}

			// Store old BD parameter.
			currentBaudRate = XBeeConfiguration.readParameter(xbeeDevice, AT_COMMAND_BAUD_RATE, listener);

			// Target rate: 230400 on macOS and Linux, 921600 on the listed Cellular 3 hardware,
			// and 460800 otherwise. BD takes the rate's index as hex text.
			Baudrate baudrate = null;
			if (XBeeAddon.isMACOS() || XBeeAddon.isLinux()) {
				// Linux and macOS use 230400.
				baudrate = Baudrate.BD_230400;
			} else if (modemManager.getHardwareVersion() == HardwareVersionEnum.CELLULAR_3_LTE_M_TELIT
						|| modemManager.getHardwareVersion() == HardwareVersionEnum.CELLULAR_3_CAT1_GLOBAL
						|| modemManager.getHardwareVersion() == HardwareVersionEnum.CELLULAR_3_CAT1_NA
						|| modemManager.getHardwareVersion() == HardwareVersionEnum.CELLULAR_3_LTE_M_LOW_POWER
						|| modemManager.getHardwareVersion() == HardwareVersionEnum.CELLULAR_3_CAT4_GLOBAL
						|| modemManager.getHardwareVersion() == HardwareVersionEnum.CELLULAR_3_CAT4_NA) {
				baudrate = Baudrate.BD_921600;
			} else {
				// Default baud rate for the rest of the modules.
				baudrate = Baudrate.BD_460800;
			}
			ATCommandStatus status = XBeeConfiguration.setParameter(xbeeDevice, AT_COMMAND_BAUD_RATE, Integer.toHexString(baudrate.getIndex()), listener);
			// On Windows a rejected rate is retried at 230400. If the rate is still rejected, or
			// on other systems, the host port uses the module's saved BD index.
			if (status != ATCommandStatus.OK) {
				// On Windows, fall back to 230400.
				if (XBeeAddon.isWindows()) {
					baudrate = Baudrate.BD_230400;
					status = XBeeConfiguration.setParameter(xbeeDevice, AT_COMMAND_BAUD_RATE, Integer.toHexString(baudrate.getIndex()), listener);
				}

				if (status != ATCommandStatus.OK) {
					// Keep the current baud rate.
					baudrate = Baudrate.getByIndex(Integer.parseInt(currentBaudRate, 16));
				}
			}

			// Reconfigure serial port with new baudrate and hardware flow control.
			((AbstractXBeeSerialPort)xbeeDevice.getXBeeInterface()).setPortParameters(new XBeeSerialPortParameters(baudrate.getValue(),
					DataBits.DATA_8.getValue(), StopBits.SB_1.getValue(), Parity.NONE.getValue(), FlowControl.HARDWARE.getValue()));

			// Wait for the cellular modem to be ready.
			addLogText("- Waiting for cellular modem initialization... ");
			// Waits up to the preference value, or 60000 ms without a listener, polling every 5 s
			// while readModemVersion returns an empty string. A timeout is only logged, and the
			// update proceeds.
			long timeout = System.currentTimeMillis() + (prefsListener != null ? prefsListener.getModemInitTimePreference() : 60000);
			String modemSKU = null;
			while ((modemSKU = modemManager.readModemVersion()).isEmpty() && System.currentTimeMillis() < timeout) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) { }
			}

			if (modemSKU != null && !modemSKU.isEmpty()) {
				addLogLine("[OK]");
				addLogLine("        " + String.format("Cellular modem firmware version: %s", modemSKU));
			} else {
				addLogLine("[ERROR]");
				addLogLine("        Could not read cellular modem version.");
			}
			return true;

		} catch (Exception e) {
			// Any failure restores whichever BD and AP values were saved so far, then closes the
			// connection.
			restoreModuleFoat();
			disconnectDevice();
			throwError("Error optimizing the Cellular module for modem update > " + e.getMessage(), false);
			return false;
		}
	}

	private void restoreModuleFoat() {
		// Reset BD parameter if needed.
		try {
			// BD is written first, then the host port returns to the captured parameters; AP comes
			// last. Values never saved are left untouched.
			if (currentBaudRate != null) {
				XBeeConfiguration.setParameter(xbeeDevice, AT_COMMAND_BAUD_RATE, currentBaudRate, listener);
				if (currentParams != null)
					((AbstractXBeeSerialPort)xbeeDevice.getXBeeInterface()).setPortParameters(currentParams);
			}
			// Reset API parameter if needed.
			if (currentMode != null) {
				XBeeConfiguration.setParameter(xbeeDevice, AT_COMMAND_API_ENABLE, String.valueOf(currentMode.getID()), listener);
				xbeeDevice.setMode(currentMode);
			}
		} catch (XBeeException e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Runs only when an update is pending and the firmware does not carry its own bootloader.
	 * After flashing, it waits 30 s for the application and clears the flag, which makes
	 * getFWBinaryFile pick the app-only image.
	 */
	private boolean updateBootloaderStep() {
		// Only update the bootloader if required and not bundled in the firmware.
		if (bootloaderUpdateRequired && !isBootloaderBundled()) {
			boolean ret = false;

			// Check if we will be able to perform the update.
			// Do we have a compatible bootloader to flash the binary?
			if (checkGeckoCompatibility()) {
				try {
					addLogText("- Transferring bootloader... ");
					printTransferHeader();
					transferBootloader();
				} catch (IOException | FirmwareUpdateException e) {
					throwError("Could not program the radio module. > " + e.getMessage(), false);
					disconnectDevice();
					return false;
				}

				addLogLine(" [OK]");

				// Waiting to launch bootloader.
				addLogText("- Waiting for firmware application to launch... ");

				waitForAppToLaunch();

				addLogLine(" [OK]");

				// Do not need to update bootloader again.
				bootloaderUpdateRequired = false;
				ret = true;

			} else {
				throwError("Invalid bootloader. > Device's bootloader is not compatible with the bootloader required by the selected firmware.", false);
				try {
					runEmberBLFunction2(); // Exit the ember bootloader
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return ret;
		}

		return true;
	}

	/**
	 * Transfers the bootloader binary to the device.
	 * 
	 * @throws FirmwareUpdateException
	 * @throws IOException
	 */
	private void transferBootloader() throws FirmwareUpdateException, IOException {

		// Same menu sequence as updateFirmwareXmodem but without the 5 s wait: CR, 1 s pause,
		// purge, option '1', XMODEM, then 3 s before '2'.
		beginMonitorTask("Updating XBee bootloader...", -1, false);

		// Read bootloader file
		ArrayList<MemPage> memPages = getBootloaderFile().getMemPages();

		// Send new line.
		xbeeSerialPort.writeData(CHAR_CARRIER_RETURN.getBytes());
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) { }

		// Clear data in serial port buffer.
		xbeeSerialPort.purge();

		runEmberBLFunction1();

		// Create monitor task to show the progress of the XMODEM transfer
		beginMonitorTask("Updating XBee bootloader...", memPages.size(), false);

		// Transfer the firmware.
		transferXModem(memPages);

		// Wait before sending the '2' option to the bootloader.
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) { }
		xbeeSerialPort.writeData(CHAR_2.getBytes());
	}

	/**
	 * Sets the name of the modem version to be flashed.
	 * 
	 * @param modemVersionName the name of the modem version to be flashed.
	 */
	public void setModemVersionName(String modemVersionName) {
		this.modemVersionName = modemVersionName;
	}
	
	/**
	 * Returns the name of the modem version to be flashed.
	 * 
	 * @return the name of the modem version to be flashed.
	 */
	public String getModemVersionName() {
		return modemVersionName;
	}
	
	/**
	 * Reads the bootloader binary file.
	 * 
	 * @return The bootloader file.
	 * 
	 * @throws FirmwareUpdateException
	 */
	public FirmwareFile getBootloaderFile() throws FirmwareUpdateException {

		boolean isHex = false;
		boolean isLegacyGBL = false;

		// Parse firmware version.
		int pageSize = ParsingUtils.hexStringToInt(xbeeFirmware.getFlashPageSize());
		XBee3BootloaderType type = XBeeAddon.getBootloaderType(xbeeFirmware);
		String bootloaderFilePath = xbeeFirmware.getBootloaderFilePath(type);
		if (bootloaderFilePath == null) {
			throw new FirmwareUpdateException(String.format("Bootloader file '%s' does not exist.", 
					xbeeFirmware.getBootloaderFileName(type)));
		} else {
			File file = new File(bootloaderFilePath);
			if (!file.isFile()) {
				throw new FirmwareUpdateException(String.format("Bootloader file '%s' does not exist.", bootloaderFilePath));
			}
		}
		// Bootloader images always go by XMODEM and are never read as hex.
		int mode = 0; // XMODEM
		return new FirmwareFile(bootloaderFilePath, isHex, isLegacyGBL, pageSize, mode);
	}

	/**
	 * Returns the update firmware process ID of the given device.
	 * 
	 * @param xbeeDevice The device whose update process ID is wanted.
	 * 
	 * @return The update firmware process ID of the device.
	 */
	public String getUpdateFirmwareProcessId(XBeeDevice xbeeDevice) {
		return String.format(UPDATE_FIRMWARE_PROCESS_ID, xbeeDevice.getAddressString());
	}

	/**
	 * Disconnects the device or closes the serial connection.
	 */
	public void disconnectDevice() {
		disconnectDevice(false);
	}

	/**
	 * Disconnects the device or closes the serial connection.
	 * 
	 * @param forceReconnection {@code true} to force reconnection, {@code false} otherwise.
	 */
	public void disconnectDevice(boolean forceReconnection) {
		// A device is released through the connections manager under PROCESS_ID_FIRMWARE_UPDATE;
		// with only a port, the port is closed.
		if (xbeeDevice != null) {
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, PROCESS_ID_FIRMWARE_UPDATE, forceReconnection);
		} else if (xbeeSerialPort != null) {
			xbeeSerialPort.disconnect();
		}
	}

	/**
	 * Verifies that the firmware file is available and it has the minimum size.
	 * 
	 * @return {@code true} if the file was verified successfully, {@code false} otherwise.
	 */
	private boolean verifyFirmwareFileExistsStep() {
		// At least one of .gbl, .ehx2 and .ebin must exist, and every one that exists must be at
		// least 1024 bytes. A 1023-byte .ebin fails even if a valid .gbl is present. The
		// .apponly.gbl variant is not checked.
		String filePath = xbeeFirmware.getBinaryFilePath();
		File fileGbl = new File(filePath + ".gbl");
		File fileEhx2 = new File(filePath + ".ehx2");
		File fileEbin = new File(filePath + ".ebin");

		if (!fileGbl.exists() && !fileEhx2.exists() && !fileEbin.exists()) {
			throwError("File '%%FILE%%' does not exist.".replace("%%FILE%%", fileGbl.getName() + "\', \'" + fileEhx2.getName()
			+ "\' or \'" + fileEbin.getName()), false);
			return false;
		} else if (fileGbl.exists() && fileGbl.length() < MINIMUM_FW_SIZE){
			throwError("File '%%FILE%%' appears to be corrupt, its size is too small. Please, contact support.".replace("%%FILE%%", fileGbl.getName()), false);
			return false;
		} else if (fileEhx2.exists() && fileEhx2.length() < MINIMUM_FW_SIZE) {
			throwError("File '%%FILE%%' appears to be corrupt, its size is too small. Please, contact support.".replace("%%FILE%%", fileEhx2.getName()), false);
			return false;
		} else if (fileEbin.exists() && fileEbin.length() < MINIMUM_FW_SIZE) {
			throwError("File '%%FILE%%' appears to be corrupt, its size is too small. Please, contact support.".replace("%%FILE%%", fileEbin.getName()), false);
			return false;
		}

		return true;
	}

	/**
	 * Returns the XBee Region lock for the given firmware.
	 * 
	 * @param firmware the XBeeFirmware
	 * 
	 * @return The XBee Region lock.
	 */
	public XBeeRegion getRegionLock(XBeeFirmware firmware) {
		// An explicit numeric region wins. Otherwise a 4-character firmware version supplies the
		// region as its second character read as hex, e.g. "3A05" gives 10. Any other length means
		// ALL, and a non-hex character leaves UNKNOWN's id.
		int retval = XBeeRegion.UNKNOWN.getID();

		try {
			retval = Integer.parseInt(firmware.getRegion());
		} catch (NumberFormatException e) {}

		if (retval != XBeeRegion.UNKNOWN.getID())
			return XBeeRegion.get(retval);

		if (firmware.getFirmwareVersion().length() != 4)
			return XBeeRegion.ALL;

		try{
			retval = Integer.parseInt(firmware.getFirmwareVersion().substring(1, 2), 16);
		} catch (NumberFormatException e) {}
		return XBeeRegion.get(retval);
	}

	/**
	 * Returns whether the modem needs an update or not.
	 * 
	 * @return {@code true} if the modem needs to be updated, {@code false} otherwise.
	 */
	public boolean isModemUpdateRequired(){
		return modemUpdateRequired;
	}

	/**
	 * Returns whether the firmware update operation is stopped or not.
	 * 
	 * @return {@code true} if the firmware update operation is stopped, {@code false} otherwise.
	 */
	public boolean isStopped(){
		return stopped;
	}

	/**
	 * Returns whether the bootloader needs an update or not.
	 * 
	 * @return {@code true} if the bootloader needs to be updated, {@code false} otherwise.
	 */
	public boolean isBootloaderUpdateRequired() {

		beginMonitorSubTask("Checking for bootloader updates.", true);

		// Check if the existing bootloader needs and update.
		int[] bytes = xbeeFirmware.getBootloaderVersionBytes();		
		int[] deviceBootloaderBytes = getDeviceBootloaderVersion();
		// Stored in the inherited deviceBootloaderVersion, which updateLocalFirmware reads to word
		// the dialog. A missing version on either side means no update.
		this.deviceBootloaderVersion = deviceBootloaderBytes;

		if (bytes == null || deviceBootloaderBytes == null) {
			return false;
		}

		if (compareBootloaderVersions(deviceBootloaderBytes, bytes) == 2) {
			// It is a different one.
			return true;
		}

		// It does not need an update.
		return false;
	}

	/**
	 * Gets the bootloader version from the device.
	 * 
	 * @return The bootloader version as an array of 3 values: major, minor and micro.
	 */
	private int[] getDeviceBootloaderVersion() {
		int[] ret = new int[3];
		// Without a device, the version comes from the Gecko signature. For example "v1.12.3"
		// gives {1, 12, 3}: fields of two or three characters are parsed as decimal, and single
		// characters by Character.getNumericValue, so "a" gives 10. A signature that does not
		// match gives null.
		if (xbeeDevice == null) {
			String sig = getGeckoSignature();
			Matcher match = Pattern.compile(PATTERN_GECKO_BOOTLOADER, Pattern.DOTALL).matcher(sig);

			if (match.matches()) {
				String[] version = match.group(1).split("\\.");

				if (version.length != ret.length)
					return null;

				for (int i = 0; i < ret.length; i++)
					if (version[i].length() > 1)
						ret[i] = Integer.valueOf(version[i]) & 0xff;
					else
						ret[i] = Character.getNumericValue(version[i].charAt(0));

				return ret;
			} else
				return null;
		}
		try {
			// The bootloader version is received as text in AT mode and as raw bytes in API mode.
			ATCommandResponse response = XBeeConfiguration.sendATCommand(xbeeDevice, new ATCommand(AT_COMMAND_BOOTLOADER_VERSION), listener);

			// An error status, a missing answer or a 1-byte VH answer gives {0, 0, 0} rather than
			// null, so the version comparison still runs.
			if (response == null || response.getResponseStatus() != ATCommandStatus.OK || response.getResponse() == null || response.getResponse().length < 2) {
				return ret;
			}

			if (xbeeDevice.getMode() == XBeeMode.AT) {
				// AT text: 3 characters are one digit each. 5 characters split 1+2+2 as hex, e.g.
				// "11403" gives {1, 20, 3}.
				if (response.getResponse().length == 3) {
					ret[0] = Character.getNumericValue(response.getResponse()[0]);
					ret[1] = Character.getNumericValue(response.getResponse()[1]);
					ret[2] = Character.getNumericValue(response.getResponse()[2]);
				} else if (response.getResponse().length == 5) {
					String value = new String(response.getResponse());
					ret[0] = Integer.parseInt(value.substring(0, 1), 16) & 0xff;
					ret[1] = Integer.parseInt(value.substring(1, 3), 16) & 0xff;
					ret[2] = Integer.parseInt(value.substring(3, 5), 16) & 0xff;
				}
			} else {
				// API bytes: 2 bytes give the low nibble of byte 0 and both nibbles of byte 1,
				// e.g. {0x01, 0x73} gives {1, 7, 3}. 3 bytes map one to one, and 4 bytes skip the
				// first. Other lengths leave zeros.
				if (response.getResponse().length == 2) {
					ret[0] = response.getResponse()[0] & 0xf;
					ret[1] = (response.getResponse()[1] & 0xff) >> 4;
					ret[2] = response.getResponse()[1] & 0xf;
				} else if (response.getResponse().length == 3) {
					ret[0] = response.getResponse()[0] & 0xff;
					ret[1] = response.getResponse()[1] & 0xff;
					ret[2] = response.getResponse()[2] & 0xff;
				} else if (response.getResponse().length == 4) {
					ret[0] = response.getResponse()[1] & 0xff;
					ret[1] = response.getResponse()[2] & 0xff;
					ret[2] = response.getResponse()[3] & 0xff;
				}
			}
		} catch (Exception e) {
			// Any exception, including a parse failure of the AT text, returns null, which means
			// no bootloader update.
			return null;
		}

		return ret;
	}

	/**
	 * Returns the gecko signature from the Xbee device.
	 * This is done by sending a carriage return to the bootloader.
	 * 
	 * @return The gecko signature as a String.
	 */
	private String getGeckoSignature() {
		// Reads the menu text at 115200: sends CR, then collects bytes until a 500 ms silence or 5
		// s. Errors are swallowed, so the result may be partial or empty. The read timeout and
		// baud rate are restored in every case.
		String temp = "";
		String sig = "";
		int readBytes = 0;
		byte[] responseDataBuffer = new byte[256];
		long timeout;
		int originalTimeout = xbeeSerialPort.getReadTimeout();

		// Check for device baudrate in BL prompt.
		int baudrate = xbeeSerialPort.getPortParameters().baudrate;

		try {
			if (baudrate != Baudrate.BD_115200.getValue()) {
				// Change baud rate to 115200.
				changeBaudRate(Baudrate.BD_115200.getValue());
			}
			xbeeSerialPort.setReadTimeout(500);
			// Send an empty new line to enter the bootloader.
			xbeeSerialPort.writeData(CHAR_CARRIER_RETURN.getBytes());

			// Read the answer for up to 5 seconds.
			timeout = System.currentTimeMillis() + 5000;
			readBytes = xbeeSerialPort.readData(responseDataBuffer, 1);
			while (readBytes > 0 && System.currentTimeMillis() < timeout) {
				temp = new String(new byte[]{responseDataBuffer[0]});
				sig += temp;
				readBytes = xbeeSerialPort.readData(responseDataBuffer, 1);
			}
		} catch (IOException | XBeeException e) {
		} finally {
			xbeeSerialPort.setReadTimeout(originalTimeout);
			try {
				if (baudrate != Baudrate.BD_115200.getValue()) {
					// Restore the previous baud rate.
					changeBaudRate(baudrate);
				}
			} catch (XBeeException e) { }
		}

		return sig;
	}

	/**
	 * @return true if the new bootloader is compatible with the new binary file, false otherwise
	 */
	private boolean checkGeckoCompatibility() {
		// Send empty new line to get the information in the bootloader.
		String geckoSignature = getGeckoSignature();
		// Check the signature.
		// Signature format "Bootloader vX.X.X-<type> (<HW><RES cp num><region>)"
		Matcher match = Pattern.compile(PATTERN_GECKO_BOOTLOADER, Pattern.DOTALL)
				.matcher(geckoSignature);

		// If we received the expected answer from the bootloader.
		if (match.matches() && match.group(2) != null) {

			// The bootloader type must match the type of the firmware.
			String type = match.group(2);
			// Cellular firmware needs the CELL bootloader type; any other firmware needs RF, RR,
			// LR or XR. Case is ignored.
			if ((!isCellular || !type.equalsIgnoreCase(XBee3BootloaderType.CELL.getId()))
					&& (isCellular || (!type.equalsIgnoreCase(XBee3BootloaderType.RF.getId()) && !type.equalsIgnoreCase(XBee3BootloaderType.RR.getId())
							&& !type.equalsIgnoreCase(XBee3BootloaderType.LR.getId()) && !type.equalsIgnoreCase(XBee3BootloaderType.XR.getId())))) {
				return false;
			}

			// First, get the Hardware Version from the bootloader.
			String hardwareVersion = match.group(3);
			String checksumStr = match.group(4);
			String regionStr = match.group(5);
			
			// The hardware, compatibility and region checks run only when both the hardware and
			// compatibility groups are present. Each check is skipped if its numbers do not parse.
			if (hardwareVersion != null && checksumStr != null) {
				int hVersion = 0;
				int checksum = 0;
				try {
					int firmwareHVersion = Integer.parseInt(
							xbeeFirmware.getHardwareVersion().toLowerCase().replace("0x", ""), 16);
					// Only the first two of the four hardware digits are compared, e.g. "1234"
					// gives 0x12 = 18.
					hVersion = Integer.parseInt(hardwareVersion.substring(0, 2), 16);
					if (hVersion != firmwareHVersion) {
						throwError(
								String.format("Bootloader Hardware version (%s) is different from the firmware hardware version (%s)", hVersion, firmwareHVersion),
								false);
						return false;
					} 
				} catch (NumberFormatException e) {
				}
				
				try {
					int firmwareCompatibilityNum = Integer.parseInt(xbeeFirmware.getCompatibilityNumber(), 16);
					checksum = Integer.parseInt(checksumStr, 16);
					if (checksum > firmwareCompatibilityNum) {
						throwError(String.format(
								"Bootloader Hardware compatibility number (%s) is greater than the firmware (%s)",
								checksum, firmwareCompatibilityNum), false);
						return false;
					} 
				} catch (NumberFormatException e) {
				}
						
				if (regionStr != null) {
					XBeeRegion region = null;
					XBeeRegion firmwareRegion = null;
					try {
						firmwareRegion = XBeeRegion.get(Integer.parseInt(xbeeFirmware.getRegion()));
						region = XBeeRegion.get(Integer.parseInt(regionStr, 16));
						
					} catch (NumberFormatException e) {}
					// Passes when the bootloader region allows any, or the firmware region is
					// SKIP.
					if (region != null && !region.allowsAny() && firmwareRegion != XBeeRegion.SKIP && region != firmwareRegion) {
						throwError(String.format(
								"Bootloader region (%s) is different from the firmware region (%s)",
								region.toString(), firmwareRegion.toString()), false);
						return false;
					}
				}
			}
			
			return true;
		}
		// A signature that does not match, or has no type group, counts as compatible, and
		// flashing proceeds.
		return true;
	}
	/**
	 * Connects the {@code xbeeDevice} and retries in case of failure.
	 * 
	 * <p>If the serial port cannot be opened, no retries are done.</p>
	 * 
	 * @return {@code True}, if the device was successfully connected,
	 *         {@code false} otherwise.
	 */
	private boolean connectDeviceWithRetries() {
		// Budget of 10 with 1 s between attempts. Error code 10 costs 3 and anything else costs 1,
		// so all-code-10 failures give 4 attempts (10, 7, 4, 1) and others give 10. "SerOpenPort
		// failed" ends the attempts at once.
		int retries = 10;
		while (retries > 0) {
			try {
				XBeeAddon.getXBeeConnectionsManager().connectDevice(xbeeDevice, PROCESS_ID_FIRMWARE_UPDATE);
				return true;
			} catch (XBeeException e1) {
				// If the port is being used, don't open it again, retries are not necessary.
				if (e1.getMessage().contains("SerOpenPort failed")) {
					throwError("Error opening the serial connection. > " + e1.getMessage(), false);
					return false;
				}
				if (e1.getErrorCode() == 10) {
					retries -= 3;
				} else {
					retries--;					
				}
				if (retries <= 0) {
					throwError("Error opening the serial connection. > " + e1.getMessage(), false);
				} else {
					// Sleeps added to avoid disconnect after connect.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
				}
			}
		}
		return false;
	}
	
	public long getWaitForResetTimeout() {
		// Seconds counterpart of waitForReset(): -1 gives 3, and 10000 ms gives 10. Integer
		// division drops the rest, so 2500 gives 2.
		return xbeeFirmware.getUpdateTimeout() == -1 ? 3L : xbeeFirmware.getUpdateTimeout() / 1000;
	}
	
	public long getWaitForAppLaunchTimeout() {
		return TIMEOUT_APP_LAUNCH / 1000;
	}
	
	/**
	 * Verifies if there is any bootloader update bundled in the firmware to be flashed.
	 * 
	 * @return {@code true} there is bundled bootloader in this fw, {@code false} otherwise.
	 */
	private boolean isBootloaderBundled() {
		// The listed XBee 3 DM LR and XR hardware versions have the bootloader bundled in the
		// firmware, so updateBootloaderStep skips its own transfer. An unknown hardware version
		// gives false.
		HardwareVersionEnum hve = HardwareVersionEnum.get(Integer.parseInt(xbeeFirmware.getHardwareVersion().toLowerCase().replace("0x", ""), 16));
		if (hve == null)
			return false;
		
		if (hve == HardwareVersionEnum.XBEE3_DM_LR || hve == HardwareVersionEnum.XBEE3_DM_LR_868
				|| hve == HardwareVersionEnum.XBEE3_XR_900_TH || hve == HardwareVersionEnum.XBEE3_XR_868_TH)
			return true;
		
		return false;
	}
}
