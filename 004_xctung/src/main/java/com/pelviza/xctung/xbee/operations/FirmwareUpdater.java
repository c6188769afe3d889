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
import com.pelviza.xctung.xbee.models.serial.Parity;
import com.pelviza.xctung.xbee.models.serial.StopBits;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Flashes radio firmware through the module bootloader. XModem is used for Ember/Gecko bootloaders
 * and the proprietary 'P' page protocol for others. On cellular modules the modem firmware update
 * is sequenced before or after the radio firmware.
 */
public class FirmwareUpdater extends AbstractFirmwareUpdater {
	
	public static final int PROTOCOL_VERSION_0 = 0;
	public static final int PROTOCOL_VERSION_1 = 1;

	/**
	 * Read timeout in ms during the proprietary transfer; each page answer is awaited this long.
	 */
	private static final int TIMEOUT_READ_C = 3000;
	
	private static final int TIMEOUT_READ_BOOTLOADER_VERSION = 2500;
	/**
	 * Base timeout in ms. Derived values: /10 = 10 ms reads, *3 = 300 ms answer windows, *10 =
	 * 1000 ms for the 17-byte 'V' answer.
	 */
	private static final int TIMEOUT_STANDARD = 100;
	private static final int TIMEOUT_READ_XMODEM_ACK = 10000;
	
	private static final int TIMEOUT_BOOTLOADER_DISPLAY = 1000;
	
	private static final int XMODEM_TRIES = 10;
	private static final int CHECKSUM_TRIES = 3;
	private static final int VERIFY_TRIES = 3;
	
	/**
	 * Any image file under this many bytes is rejected as corrupt.
	 */
	private static final int MINIMUM_FW_SIZE = 1024;
	
	private static final String AT_COMMAND_PROGRAMMING_MODE = "%P";
	private static final String AT_COMMAND_FORCE_RESET = "FR";
	private static final String AT_COMMAND_HW_VERSION = "HV";
	private static final String AT_COMMAND_BAUD_RATE = "BD";
	private static final String AT_COMMAND_API_ENABLE = "AP";
	private static final String AT_COMMAND_BOOTLOADER_VERSION = "VH";
	
	private static final String COMMAND_VERIFY = "C";
	private static final String COMMAND_FINISH = "F";
	private static final String COMMAND_INIT = "I";
	private static final String COMMAND_PROTOCOL_VERSION = "L";
	private static final String COMMAND_BOOTLOADER_VERSION = "B";
	private static final String COMMAND_PROGRAM_PAGE = "P";
	private static final String COMMAND_HW_VERSION = "V";
	private static final String COMMAND_CHANGE_BAUDRATE = "R";
	private static final String COMMAND_REGION = "N";
	
	private static final String CHAR_CARRIER_RETURN = "\r";
	private static final String CHAR_1 = "1";
	private static final String CHAR_2 = "2";
	private static final String CHAR_C = "C";
	
	private static final String PROMPT_GECKO_115200 = "BL >";
	private static final String PROMPT_GECKO_38400 = "S";
	private static final String PROMPT_GEN3 = "U";
	
	private static final String BOOTLOADER_VERSION_EMBER = "ember";
	private static final String BOOTLOADER_VERSION_OLD_A = "100A";
	private static final String BOOTLOADER_VERSION_OLD_B = "100B";
	
	private static final String BOOTLOADER_TYPE_CELL = "C";
	private static final String BOOTLOADER_TYPE_RF = "RF";
	private static final String HARDWARE_VERSION_EMBER = "0x19";
	
	private static final String UPDATE_FIRMWARE_PROCESS_ID = "Firmware update of %s";
	
	/**
	 * Group 1 is the version with one hex digit per part, such as "1.7.1".
	 */
	private static final String PATTERN_GECKO_BOOTLOADER = "^.*Gecko Bootloader v([0-9a-fA-F]{1}\\.[0-9a-fA-F]{1}\\.[0-9a-fA-F]{1}).*$";
	/**
	 * Group 2 is the type suffix: "C", "RF" or empty.
	 */
	private static final String PATTERN_GECKO_BOOTLOADER_COMPATIBILITY_TYPE = "^.*Gecko Bootloader v([0-9a-fA-F]{1}\\.[0-9a-fA-F]{1}\\.[0-9a-fA-F]{1})-?(C|RF|).*$";
	/**
	 * Group 1 holds four hex digits, the first two being the hardware version; group 2 holds two
	 * hex digits, the compatibility number.
	 */
	private static final String PATTERN_GECKO_BOOTLOADER_COMPATIBILITY_FULL = "^.*Gecko Bootloader.*\\(([0-9a-fA-F]{4})-([0-9a-fA-F]{2})(.*)\\).*$";
	
	private static final String XMODEM_ERROR_MSG = "invalid firmware";
	
	//XModem Control Characters
	private static final byte XMODEM_SOH = 0x01;	//Start of Header
	private static final byte XMODEM_ACK = 0x06;	//Acknowledgement character
	private static final byte XMODEM_EOT = 0x04;	//End of Transfer
	
	private static final byte XMODEM_NAK = 0x15;	//no acknowledgement character
	
	//Proprietary transfer errors
	private static final byte TRANSFER_ERROR_CHECKSUM = 0x12;
	private static final byte TRANSFER_ERROR_VERIFY = 0x13;
	private static final byte TRANSFER_ACK = 0x55;
	
	//Data
	private static final int[] DEFAULT_BAUD_RATES_CELLULAR = new int[] {Baudrate.BD_9600.getValue(),
																		Baudrate.BD_115200.getValue(),
																		Baudrate.BD_921600.getValue(),
																		Baudrate.BD_460800.getValue()};
	
	private static final int[] DEFAULT_DATA_BITS = new int[] {DataBits.DATA_8.getValue()};
	private static final int[] DEFAULT_PARITIES = new int[] {Parity.NONE.getValue()};
	private static final int[] DEFAULT_STOP_BITS = new int[] {StopBits.SB_1.getValue()};
	private static final int[] DEFAULT_FLOW_CONTROLS = new int[] {FlowControl.NONE.getValue()};
	
	/**
	 * Parameter of %P: sent as a hex string in AT mode and as raw bytes in API mode.
	 */
	private static final byte[] PRESERVE_NW_SETTINGS_DATA = new byte[] {0x54, 0x41};
	
	public static final int EHX2_BOOT_VERSION = 0;
	public static final int EBIN_BOOT_VERSION = 1001;
	
	private XBeeSerialPortParameters currentParams;
	
	private AbstractXBeeSerialPort xbeeSerialPort;
	private String port;
	
	private XBeeDevice xbeeDevice;
	
	private boolean forceModemUpdate = false;
	
	private boolean forceModemFWDownload = true;
	
	private boolean isCellular = false;
	
	/**
	 * Holds "" before detection. "0x19" marks the Ember/Gecko XModem path.
	 */
	private String hardwareVersion = "";
	
	private XBeeFirmware xbeeFirmware;
	
	/**
	 * Bootloader versions of 1000 or higher select the .ebin image.
	 */
	private int bootloaderVersion = 0;
	
	private int protocolVersion = PROTOCOL_VERSION_0;
	
	/**
	 * Set by checkCompatibilityNumberStep; values above 1 enable the region check.
	 */
	private int compatibilityNumber = 0;
	
	private boolean modemUpdateRequired = false;
	private boolean bootloaderUpdateRequired = false;
	private boolean firmwareDowngrade = false;
	
	private boolean stopped = false;
	
	private CellularModemManager modemManager;
	
	/**
	 * Saved by preConfigureModuleFoat; null means nothing to restore.
	 */
	private XBeeMode currentMode = null;
	private String currentBaudRate = null;
	
	private IPreferencesListener prefsListener;

	/**
	 * Class constructor. Instantiates a new instance of {@code FirmwareUpdater}
	 * with the given parameters.
	 * 
	 * @param xbeeDevice The device to update, or null to look for an active bootloader in the port.
	 * @param port The serial port where the device to update is connected.
	 * @param firmware Firmware to download to the module.
	 * @param listener Listener to report the progress of the operation.
	 */
	public FirmwareUpdater(XBeeDevice xbeeDevice,
									String port,
									XBeeFirmware firmware,
									IOperationProgressListener listener) {
		this(xbeeDevice, port, firmware, listener, true);
	}

	/**
	 * Class constructor. Instantiates a new instance of {@code FirmwareUpdater}
	 * with the given parameters.
	 * 
	 * @param xbeeDevice The device to update, or null to look for an active bootloader in the port.
	 * @param port The serial port where the device to update is connected.
	 * @param firmware Firmware to download to the module.
	 * @param listener Listener to report the progress of the operation.
	 * @param forceModemFWDownload True to always download cellular modem firmware, false otherwise.
	 */
	public FirmwareUpdater(XBeeDevice xbeeDevice,
									String port,
									XBeeFirmware firmware,
									IOperationProgressListener listener,
									boolean forceModemFWDownload) {
		super(listener);
		this.xbeeDevice = xbeeDevice;
		this.port = port;
		this.xbeeFirmware = firmware;
		this.forceModemFWDownload = forceModemFWDownload;
		prefsListener = XBeeAddon.getPreferencesListener();
		isCellular = XBeeAddon.isCellularFirmware(firmware);
	}
	
	/**
	 * Downloads the contained firmware to the module using the serial
	 * port specified.
	 * 
	 * @param inBootloader True if the update should be done through the menu
	 * presented after executing the bootloader. False otherwise.
	 * 
	 * @return True if the firmware was successfully downloaded to the module,
	 * False otherwise.
	 * 
	 */
	public boolean updateLocalFirmware(boolean inBootloader) {
		return updateLocalFirmware(inBootloader, false);
	}
	
	/**
	 * Downloads the contained firmware to the module using the serial
	 * port specified.
	 * 
	 * @param inBootloader True if the update should be done through the menu
	 * presented after executing the bootloader. False otherwise.
	 * 
	 * @param forceModemUpdate True to force the module to download and apply the modem 
	 * firmware again, false otherwise.
	 * 
	 * @return True if the firmware was successfully downloaded to the module,
	 * False otherwise.
	 * 
	 */
	public boolean updateLocalFirmware(boolean inBootloader, boolean forceModemUpdate) {
		// Resets per-run state so a previous stop or modem decision does not carry over when the
		// same instance is reused.
		this.stopped = false;
		this.modemUpdateRequired = false;
		this.forceModemUpdate = forceModemUpdate;
		beginMonitorTask("Updating XBee radio firmware...", -1, false);
		
		//Look for active bootloaders.
		if (xbeeDevice == null) {
			// isBootloaderActive sets xbeeSerialPort to null only when the port could not be
			// opened. That case has already been reported, so this returns without another error.
			if (!isBootloaderActive()) {
				if (xbeeSerialPort == null)
					return false;
				
				throwError("There is not an active bootloader in the module.", true, false);
				
				if (stopped){
					disconnectDevice();
					return false;
				}
					
				
				if(!resetAndEnterBootloader(false)){
					if (XBeeAddon.isHeadless())
						addLogText("- Entering bootloader... ");
					
					throwError("There is not an active bootloader in the module.", false);
					disconnectDevice();
					return false;
				}
				
				if (XBeeAddon.isHeadless())
					addLogText("- Entering bootloader... ");
				
				addLogLine("[OK]");
			}
			
			// The firmware hardware version is hex with an optional "0x" prefix; for example,
			// "0x19" parses to 25. A value that is not hex throws NumberFormatException here.
			HardwareVersionEnum hve = HardwareVersionEnum.get(Integer.parseInt(xbeeFirmware.getHardwareVersion().toLowerCase().replace("0x", ""), 16));
			
			// Without a live device the modem cannot be queried, so a modem update is assumed for
			// these cellular hardware versions whenever the firmware carries a modem version.
			if (xbeeFirmware.getModemVersion() != null
					&& (hve == HardwareVersionEnum.CELLULAR_CAT1_LTE_VERIZON
							|| hve == HardwareVersionEnum.CELLULAR_3_CAT1_LTE_ATT 
							|| hve == HardwareVersionEnum.CELLULAR_3_LTE_M_ATT
							|| hve == HardwareVersionEnum.CELLULAR_3_CAT1_LTE_VERIZON))
				this.modemUpdateRequired = true;
			
			// Restarts the monitor task, since the bootloader search above replaced its subtasks.
			beginMonitorTask("Updating XBee radio firmware...", -1, false);
		} else {
			if (!initializeSerialConnection())
				return false;
		}
		
		if (stopped) {
			disconnectDevice();
			return false;
		}

		if(!verifyFirmwareFileExistsStep()) {
			disconnectDevice();
			return false;
		}
		
		if (stopped) {
			disconnectDevice();
			return false;
		}
		
		//Check if bootloader update needed and ask the user if wants to.
		this.bootloaderUpdateRequired = isBootloaderUpdateRequired();
		
		// The question warns about configuration loss only when the device bootloader compares as
		// not newer than DESTRUCTIVE_BOOTLOADER_VERSION. Declining twice clears the flag and
		// flashes with the current bootloader.
		if (bootloaderUpdateRequired) {
			String question = String.format("The target firmware selected is associated to a different bootloader version than the one running in the device. It is highly recommended to update the bootloader to the one required by the target firmware for a better stability in the module.\n\n%s",
					"Do you want to update the bootloader?");
			
			if (deviceBootloaderVersion != null
					&& compareBootloaderVersions(deviceBootloaderVersion, DESTRUCTIVE_BOOTLOADER_VERSION) != 1)
				question = String.format("The target firmware selected is associated to a different bootloader version than the one running in the device. It is highly recommended to update the bootloader to the one required by the target firmware for a better stability in the module.\n\n%s",
						"Notice that updating the bootloader will erase the configuration of your device. Do you want to update the bootloader?");
			
			if (!XBeeAddon.openQuestion("Bootloader update available", question)) {
				if (XBeeAddon.openQuestion("Skip bootloader update?", String.format("In some cases, the bootloader update is required in order to update the firmware of the module. Skipping this step could result in errors during the firmware update process leaving the module in an inconsistent state.\n\nHowever, after a bootloader upgrade, a downgrade of the bootloader will not be possible. For further information please see Bootloader v%s Release Notes in the Digi website.\n\nAre you sure you want to skip the bootloader update step?\n\n",
						xbeeFirmware.getBootloaderVersion()), true))
					this.bootloaderUpdateRequired = false;
			}
		}
		
		addLogLine("[OK]");
		
		if (xbeeDevice != null) {
			
			//Check the hardware version is compatible with the firmware.
			if (!inBootloader && !getHWVersionATStep()) {
				disconnectDevice();
				return false;
			}
			
			if (stopped) {
				disconnectDevice();
				return false;
			}

			//Check if a modem firmware update is required.
			if (xbeeDevice.getXBeeProtocol() == XBeeProtocol.CELLULAR) {
				beginMonitorSubTask("Getting cellular modem information.", true);
				
				modemManager = new CellularModemManager(xbeeFirmware, xbeeDevice, this, listener, forceModemUpdate);
				
				// If the modem state cannot be read, an update is assumed to be needed.
				try {
					modemUpdateRequired = modemManager.requiresModemUpdate();
				} catch (FirmwareUpdateException e) {
					modemUpdateRequired = true;
				}
				
				if (modemUpdateRequired) {
					if (!determineModemUpdateProtocol()) {
						modemUpdateRequired = false;
						throwError("Firmware update aborted by the user.", false);
						disconnectDevice();
						return false;
					}
					
					if (stopped) {
						disconnectDevice();
						return false;
					}
					
					//Download the modem FW but don't perform the update.
					if (!getCellularModemFirmwareStep()) {
						disconnectDevice();
						return false;
					}
					
					if (stopped) {
						disconnectDevice();
						return false;
					}
					
					//Check if the modem firmware update is a downgrade
					firmwareDowngrade = modemManager.isDowngrade();
					
					// For a downgrade the modem is updated before the radio firmware. The module
					// is reset with FR and given 3 s to restart first; a failed reset is only
					// logged.
					if (firmwareDowngrade) {
						try {
							XBeeConfiguration.sendATCommandAsync(xbeeDevice, new ATCommand(AT_COMMAND_FORCE_RESET), true);
							Thread.sleep(3000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						//Perform the modem firmware update before the XBee FW update.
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
				
				beginMonitorTask("Updating XBee radio firmware...", -1, false);
			}
			
			if (!enterProgrammingModeStep()) {
				disconnectDevice();
				return false;
			}
			
			if (stopped) {
				disconnectDevice();
				return false;
			}
			
			if (!configurePortStep()) {
				disconnectDevice();
				return false;
			}
		}
		
		if (stopped) {
			disconnectDevice();
			return false;
		}

		// Also sets hardwareVersion, which decides both the Ember branch below and the XModem or
		// proprietary path in updateFirmwareStep.
		if (!getHWVersionBootloaderStep(inBootloader)) {
			disconnectDevice();
			return false;
		}
		
		if (stopped) {
			disconnectDevice();
			return false;
		}
		
		//Check if bootloader update needed and update the bootloader.
		if (!updateBootloaderStep()) {
			disconnectDevice();
			return false;
		}
		
		if (stopped) {
			disconnectDevice();
			return false;
		}
		
		// An Ember/Gecko bootloader (reported as "0x19") has no compatibility number, region,
		// protocol or baud rate commands. It goes straight to the XModem transfer.
		if (!hardwareVersion.equals(HARDWARE_VERSION_EMBER)) {
			if (!inBootloader && !checkCompatibilityNumberStep()) {
				disconnectDevice();
				return false;
			}

			if (stopped) {
				disconnectDevice();
				return false;
			}

			// Must follow checkCompatibilityNumberStep, which sets compatibilityNumber. The region
			// is only checked when that number is above 1.
			if (!inBootloader && compatibilityNumber > 1 && !checkRegionStep()) {
				disconnectDevice();
				return false;
			}
			
			if (stopped) {
				disconnectDevice();
				return false;
			}
			
			//Bootloader version
			if (!getBootloaderVersionStep()) {
				disconnectDevice();
				return false;
			}
			
			if (stopped) {
				disconnectDevice();
				return false;
			}
			
			//Change baud rate
			if (!changeBaudRateStep()) {
				disconnectDevice();
				return false;
			}
			
			if (stopped) {
				disconnectDevice();
				return false;
			}
			
			//Initialize, send byte
			if (!sendInitializeCommandStep()) {
				disconnectDevice();
				return false;
			}
			
			if (stopped) {
				disconnectDevice();
				return false;
			}
			
			//Get protocol version
			if (!getProtocolVersionStep()) {
				disconnectDevice();
				return false;
			}
			
			if (stopped) {
				disconnectDevice();
				return false;
			}
		}
		
		// When the modem is being downgraded, it was already updated before the radio firmware.
		// Otherwise the radio firmware is flashed first and the modem is updated afterwards.
		if (modemUpdateRequired && !firmwareDowngrade) {
			
			//Transfer firmware
			if (!updateFirmwareStep()) {
				disconnectDevice();
				return false;
			}
			
			if (stopped) {
				disconnectDevice();
				return false;
			}
			
			//Perform the modem firmware update once the XBee FW update is completed.
			return updateModemFirmwareStep();
		} else {
			
			//Transfer firmware
			return updateFirmwareStep();
		}
	}
	
	/**
	 * The flag is polled between steps and before each page, so a transfer stops at the next page
	 * boundary.
	 */
	public void stopUpdate() {
		this.stopped = true;
		
		if (modemManager != null)
			modemManager.stopUpdate();
	}
	
	/**
	 * Enters the module in programming mode so we can start the firmware update process.
	 * 
	 * @throws XBeeException
	 */
	private void enterProgrammingMode() throws XBeeException {
		ATCommandResponse response = null;
		
		
		// Flow control is forced off and the port reopened so the new parameters take effect
		// before any command is sent.
		xbeeSerialPort.setPortParameters(new XBeeSerialPortParameters(xbeeSerialPort.getPortParameters().baudrate,
				xbeeSerialPort.getPortParameters().dataBits, xbeeSerialPort.getPortParameters().stopBits,
				xbeeSerialPort.getPortParameters().parity, FlowControl.NONE.getValue()));
		
		xbeeSerialPort.disconnect();
		xbeeSerialPort.connect();
		
		
		// AT-mode devices and XTend variants need command mode before %P; failures here are
		// ignored, since the %P answer below decides.
		if (xbeeDevice.getMode() == XBeeMode.AT
				|| xbeeDevice.getXBeeProtocol() == XBeeProtocol.XTEND
				|| xbeeDevice.getXBeeProtocol() == XBeeProtocol.XTEND_DM) {
			try {
				xbeeDevice.enterATCommandMode();
			} catch (InvalidModeException | XBeeException e) {}
		}

		try {
			//XTend and XTend DM protocols need an address computed from the 64-bit address.
			if (xbeeDevice.getXBeeProtocol() != XBeeProtocol.XTEND &&
					xbeeDevice.getXBeeProtocol() != XBeeProtocol.XTEND_DM) {
				
				// In AT mode the %P parameter is sent as a hex string; in API mode it is sent as
				// raw bytes.
				if(xbeeDevice.getMode() == XBeeMode.AT) {
					response = XBeeConfiguration.sendATCommand(xbeeDevice,
								new ATCommand(AT_COMMAND_PROGRAMMING_MODE, HexUtils.byteArrayToHexString(PRESERVE_NW_SETTINGS_DATA)), false, listener);
				} else {
					response = XBeeConfiguration.sendATCommand(xbeeDevice,
								new ATCommand(AT_COMMAND_PROGRAMMING_MODE, PRESERVE_NW_SETTINGS_DATA), false, listener);
				}

			} else {
				// The XTend parameter is derived from the characters after index 8 of the 64-bit
				// address string, parsed as hex. The modulo keeps it in 0..16383, so it always
				// fits in 4 hex digits. For example, if that part parses to 0, then (64206 + 0 +
				// 57532) % 16384 = 7050, sent as "1B8A".
				int address = 0;
				
				//Calculate address for enter in Programming Mode.
				address = (int)((64206L + 
						Long.valueOf(Long.parseLong(xbeeDevice.get64bitAddress().toString().substring(8), 16)) 
						+ 57532) % 16384);
				
				response = XBeeConfiguration.sendATCommand(xbeeDevice,
						new ATCommand(AT_COMMAND_PROGRAMMING_MODE, HexUtils.integerToHexString(address, 4)), false, listener);
			}
		} catch (Exception e) {
		}
		
		//Check response, otherwise reset the module and try with a break.
		if (response == null || response.getResponseStatus() != ATCommandStatus.OK) {
			//If response null reset module to return to AT command mode
			try {
				// Waits one guard time so the module can accept the command mode sequence again.
				Thread.sleep(XBee.getGuardTime());
			} catch (InterruptedException e) {}
			
			if (xbeeDevice.getMode() == XBeeMode.AT
					|| xbeeDevice.getXBeeProtocol() == XBeeProtocol.XTEND
					|| xbeeDevice.getXBeeProtocol() == XBeeProtocol.XTEND_DM) {
				try {
					xbeeDevice.enterATCommandMode();
				} catch (InvalidModeException e) {
					
				} catch (XBeeException e) {}
			}
			
			//Send force reset command.
			ATCommandResponse response2 = null;
			// If FR is not acknowledged there is no way to reach the bootloader, so the attempt
			// ends here.
			response2 = XBeeConfiguration.sendATCommand(xbeeDevice, new ATCommand(AT_COMMAND_FORCE_RESET), false, listener);

			//Check if force reset command response is OK.
			if (response2 == null || response2.getResponseStatus() != ATCommandStatus.OK) {
				throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not reset the module.");
			}

			// Escalates step by step: a 2 s break, then a check at 38400 baud, then an 8 s break,
			// and finally a reset through DeviceRecoverer.
			xbeeSerialPort.setDTR(true);
			xbeeSerialPort.setRTS(false);
			//Send break for 2 seconds
			xbeeSerialPort.sendBreak(2000);
			xbeeSerialPort.setRTS(false);
			
			changeBaudRate(Baudrate.BD_38400.getValue());
			
			if (!isProgrammingMode()) {
				xbeeSerialPort.setDTR(true);
				xbeeSerialPort.setRTS(false);
				//Send break for 8 seconds
				xbeeSerialPort.sendBreak(8000);
				xbeeSerialPort.setRTS(false);
				
				if (!isProgrammingMode()) {
					//Finally try to reset module and enter in Bootloader.
					if (!resetAndEnterBootloader(true)) {
						throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not reset the module.");
					}
				}
			}
		}
	}
	
	/**
	 * Asks to the module for its bootloader version.
	 * 
	 * @return The bootloader version of the module.
	 * @throws IOException If it is impossible to read communication port.
	 * @throws XBeeException
	 */
	private String getBootloaderVersion() throws IOException, XBeeException {
		int initialTimeout = xbeeSerialPort.getReadTimeout();
		
		String bootloaderVersion = "";
		byte[] readData = new byte[256];
		int bytesRead = 0;
		
		// A 50 ms read timeout lets the loop resend 'B' several times within its 200 ms window.
		xbeeSerialPort.setReadTimeout(50);
		xbeeSerialPort.purge();
		
		long endTime = System.currentTimeMillis() + 200;
		
		while (bytesRead == 0 && System.currentTimeMillis() < endTime) {
			xbeeSerialPort.writeData(COMMAND_BOOTLOADER_VERSION.getBytes());
			bytesRead=xbeeSerialPort.readData(readData, 1);
		}
		
		ArrayList<Byte> helpBuffer = new ArrayList<Byte>();
		
		String aux = "";
		endTime = System.currentTimeMillis() + 5000;

		while (bytesRead > 0 && System.currentTimeMillis() < endTime) {
			
			aux = new String(new byte[]{readData[0]});
			bootloaderVersion += aux;
			
			// 'U' is the Gen3 prompt. It ends the version text and is not copied into helpBuffer.
			if( aux.equals("U") ) {
				break;
			} else {
				helpBuffer.add(readData[0]);
			}
			
			bytesRead = xbeeSerialPort.readData(readData, 1);
		}
		
		if (aux.equals(PROMPT_GEN3)
				|| bootloaderVersion.contains(BOOTLOADER_VERSION_OLD_A)
				|| bootloaderVersion.contains(BOOTLOADER_VERSION_OLD_B)) {
			
			// Old bootloaders are reported by their fixed names. Callers reject them as too old.
			if(bootloaderVersion.contains(BOOTLOADER_VERSION_OLD_A))
				bootloaderVersion = BOOTLOADER_VERSION_OLD_A;
			else if(bootloaderVersion.contains(BOOTLOADER_VERSION_OLD_B))
				bootloaderVersion = BOOTLOADER_VERSION_OLD_B;
				
			else if(helpBuffer.size() > 0) {
					//Copy whole buffer until the last thing recieved
					byte[] wholeString = new byte[helpBuffer.size()];
					for(int i = 0; i < helpBuffer.size(); i++) {
						wholeString[i] = helpBuffer.get(i);
					}
					
				bootloaderVersion = new String(wholeString);
				
				String bootloaderVersAux = "";

				// If the text is not a number, the version is rebuilt from the decimal value of
				// each byte. For example, bytes 0x31 0x41 give "4965".
				try {
					Integer.parseInt(bootloaderVersion);
				} catch(Exception ex) {
					for (int i = 0; i < wholeString.length; i++) {
						bootloaderVersAux = bootloaderVersAux + wholeString[i];
					}
					bootloaderVersion = bootloaderVersAux;
				}
			}
			
			xbeeSerialPort.setReadTimeout(initialTimeout);
			
			return bootloaderVersion;
		}
		
		
		//Try to access Gecko Bootloader menu
		aux = "";
		
		// No Gen3 answer: the Gecko menu is tried at 115200 baud. The port stays at that rate on
		// return; only the read timeout is restored.
		changeBaudRate(Baudrate.BD_115200.getValue());
		//Clean serial port buffer
		xbeeSerialPort.purge();

		//Set timeout
		xbeeSerialPort.setReadTimeout(TIMEOUT_STANDARD);
		
		// Up to 3 carriage returns, each waiting up to 2.5 s for the "BL >" prompt. The method
		// returns "ember" on a match and "" otherwise.
		int attempts = 3;
		//Loop to try 3 times
		while(attempts > 0 && !aux.equals(BOOTLOADER_VERSION_EMBER)) {
			//Send carriage return to try
			xbeeSerialPort.writeData(CHAR_CARRIER_RETURN.getBytes());
			
			//Time to wait
			endTime = System.currentTimeMillis() + TIMEOUT_READ_BOOTLOADER_VERSION;
			bytesRead=xbeeSerialPort.readDataBlocking(readData);
			StringBuilder builder = new StringBuilder();
			
			while(!aux.equals(BOOTLOADER_VERSION_EMBER) && System.currentTimeMillis() < endTime){
				builder.append(new String(Arrays.copyOf(readData, bytesRead)));
			
				if(builder.toString().trim().endsWith(PROMPT_GECKO_115200)){
					aux = BOOTLOADER_VERSION_EMBER;
					break;
				}
					
				bytesRead=xbeeSerialPort.readDataBlocking(readData);
			}
			
			attempts--;
		}
		
		xbeeSerialPort.setReadTimeout(initialTimeout);
		return aux;
	}
	
	/**
	 * Gets from the module the protocol version of the current
	 * bootloader if supported.
	 * 
	 * @return The version of the bootloader protocol. 0 if the bootloader
	 * supports ansi character 'U' at the beginning of the response to
	 * 'L' command.
	 * 
	 * @throws IOException
	 * @throws FirmwareUpdateException
	 */
	private final int getProtocolVersion() throws IOException, FirmwareUpdateException {
		int bytesRead = 0;
		byte [] readData = new byte[256];
		
		xbeeSerialPort.writeData(COMMAND_PROTOCOL_VERSION.getBytes());
		
		long endTime = System.currentTimeMillis() + 500;
		while(bytesRead==0 && endTime > System.currentTimeMillis())
			bytesRead=xbeeSerialPort.readData(readData, 1);
		
		// Only one byte is read, so protocol versions 0 to 9 are possible. A 'U' or any non-digit
		// means version 0.
		if( bytesRead == 0 )
			throw new FirmwareUpdateException("Communication with modem lost.");
		
		//Check if command supported (first byte receieved in bootloader 
		//version 0 is an 'U')
		if( readData[0] == PROMPT_GEN3.getBytes()[0] ) {
			return 0;
		}

		xbeeSerialPort.purge();
		String protocolVersion = new String(new byte[]{readData[0]});
		
		try { 
			Integer.parseInt(protocolVersion);
		} catch( NumberFormatException nfe ) {
			return 0; //Ignore protocol version and assume 0.
		}
		
		return Integer.parseInt(protocolVersion);

	}
	
	/**
	 * Changes the baud rate of the serial port.
	 * 
	 * @param rate New baud rate to set to the serial port.
	 * 
	 * @throws XBeeException
	 */
	private void changeBaudRate(int rate) throws XBeeException {
		reConfigurePort(rate);
	}
	
	/**
	 * Gets the hardware version provided by the bootloader 
	 * API version.
	 * 
	 * @return The hardware version provided by the bootloader API.
	 *  
	 * @throws IOException
	 * @throws XBeeException
	 * @throws FirmwareUpdateException
	 */
	private String getHardwareVersion() throws IOException, XBeeException, FirmwareUpdateException {
		byte [] readData = new byte[256];
		int bytesRead = 0;
		
		// Calls getBootloaderVersion first. "" means nothing answered, and "ember" short-circuits
		// because the Gecko menu has no 'V' command.
		String bootlVers = getBootloaderVersion();
		
		//Can not connect with bootloader, nor older XBee.
		if (bootlVers.equals(""))
			throw new FirmwareUpdateException("Bootloader not responding.");
		
		if(bootlVers.equals("ember"))
			return HARDWARE_VERSION_EMBER;
		
		//Read hardware version
		xbeeSerialPort.purge();
		xbeeSerialPort.setReadTimeout(50);
		
		xbeeSerialPort.writeData(COMMAND_HW_VERSION.getBytes());
		
		//Check if hardware version supported (bootloaders version > 100C).
		if( bootlVers.equals(BOOTLOADER_VERSION_OLD_A) || 
				bootlVers.equals(BOOTLOADER_VERSION_OLD_B) ) {
			throw new FirmwareUpdateException("Unsupported bootloader version (too old).");
		}
		
		// The 'V' answer must be 17 bytes within 1000 ms. The hardware version is its second byte,
		// returned as hex with a "0x" prefix.
		byte [] buffer = new byte[17];
		byte [] hwVers = null;
		
		int totalRead = 0;
		long endTime = System.currentTimeMillis() + TIMEOUT_STANDARD*10; 
		
		while( totalRead < 17 && endTime > System.currentTimeMillis() ) {
			bytesRead = xbeeSerialPort.readData(readData, 17-totalRead);
			
			if( bytesRead > 0 ) {
				System.arraycopy(readData, 0, buffer, totalRead, bytesRead);
				totalRead += bytesRead;
			}
		}
		
		if( totalRead < 17 )
			throw new FirmwareUpdateException("Incomplete hardware version string.");

		hwVers = new byte[1];
		
		hwVers[0] = buffer[1];
		
		return "0x"+HexUtils.byteToHexString(hwVers[0]);
	}
	
	/**
	 * Closes the serial port that is being used to communicate with
	 * the target module.
	 */
	public void closePort() {
		if (xbeeSerialPort != null)
			xbeeSerialPort.disconnect();
	}
	
	/**
	 * Configures the port to communicate to the bootloader.
	 * 
	 * @throws XBeeException
	 */
	private void configurePortForBootloader() throws XBeeException {
		// The device connection is closed first so the raw port can be reopened at the
		// bootloader's 38400 8N1.
		if (xbeeDevice != null)
			xbeeDevice.disconnect();
		
		reConfigurePort(Baudrate.BD_38400.getValue());
		
		if (!xbeeSerialPort.isConnected())
			xbeeSerialPort.connect();
	}
	
	/**
	 * Sets the provided baudrate to the serial port used 
	 * to communicate with the XBee device.
	 * 
	 * @param baudrate New baudrate to apply.
	 * @throws XBeeException 
	 */
	private void reConfigurePort(int baudrate) throws XBeeException {
		
		//With the FTD2XX interface, open the port temporarily if it is closed.
		boolean portOpen = xbeeSerialPort.isConnected();
		// The FTD2XX interface needs the port open to apply parameters. A port opened here is
		// closed again so the caller's open or closed state is kept.
		if (XBee.getDefaultInterface() == SerialPortInterface.JAVAFTD2XX && !portOpen)
			xbeeSerialPort.connect();
		
		xbeeSerialPort.setPortParameters(new XBeeSerialPortParameters(baudrate,
				DataBits.DATA_8.getValue(), StopBits.SB_1.getValue(),
				Parity.NONE.getValue(), FlowControl.NONE.getValue()));
		
		if (XBee.getDefaultInterface() == SerialPortInterface.JAVAFTD2XX && !portOpen)
			xbeeSerialPort.disconnect();
	}
	
	/**
	 * Sends a byte to the module to notify we are going to start
	 * the update process.
	 * 
	 * @throws IOException
	 * @throws FirmwareUpdateException
	 */
	private void sendInitializeCommand() throws IOException, FirmwareUpdateException {
		int bytesRead = 0;
		byte [] readData = new byte[256];
		// 'I' must be answered with the 'U' prompt within 4 s; polled with 10 ms reads.
		xbeeSerialPort.setReadTimeout(TIMEOUT_STANDARD/10);
		
		xbeeSerialPort.writeData(COMMAND_INIT.getBytes());
		
		//Wait for response
		long endTime = System.currentTimeMillis() + 4000;
		while( bytesRead==0 && endTime > System.currentTimeMillis() )
			bytesRead=xbeeSerialPort.readData(readData, 1);
		
		//The bootloader must answer with its prompt.
		if( bytesRead == 0 || readData[0] != PROMPT_GEN3.getBytes()[0] )
			throw new FirmwareUpdateException("Communication with modem lost.");
	}
	
	/**
	 * Asks the bootloader to upgrade its baud rate and reconfigures
	 * the serial port accordingly.
	 * 
	 * @return The baud rate used for flashing, or -1 if the bootloader
	 * response could not be parsed.
	 * @throws IOException
	 * @throws FirmwareUpdateException
	 * @throws XBeeException
	 */
	private int changeBaudRate() throws IOException, FirmwareUpdateException, XBeeException {
		int bytesRead = 0;
		byte [] readData = new byte[256];
		byte [] readBuffer = new byte[256];
		
		// Reads use a 10 ms timeout. The loop always runs the full 300 ms to collect the whole
		// answer.
		xbeeSerialPort.setReadTimeout(TIMEOUT_STANDARD/10);
		xbeeSerialPort.writeData(COMMAND_CHANGE_BAUDRATE.getBytes());
		
		//Wait for response
		long endTime = System.currentTimeMillis() + TIMEOUT_STANDARD*3;
		int count = 0;
		
		while( endTime  > System.currentTimeMillis() ) {
			bytesRead = xbeeSerialPort.readData(readData, 1);
			
			//Response received
			if( bytesRead > 0 ) {
				System.arraycopy(readData, 0, readBuffer, count, bytesRead);
				count+=bytesRead;
			}
		}

		// One byte, or an answer starting with 'U', means the bootloader stays at 38400. Digits up
		// to 'U' give the new rate; for example, "115200U" switches the port to 115200.
		if( count == 0 )
			throw new FirmwareUpdateException("Communication with modem lost.");
		else if( count > 1 && readBuffer[0] != PROMPT_GEN3.getBytes()[0]) {
			//Parse baud rate integer
			int baudRate = Baudrate.BD_38400.getValue();
			
			try {
				String rateString = "";
				
				for( int i = 0; i < count && readBuffer[i] != PROMPT_GEN3.getBytes()[0]; i++ ) {
					rateString+=new String(new byte[]{readBuffer[i]});
				}
				
				baudRate = Integer.parseInt(rateString);
			} catch( NumberFormatException nfe ) {
				// An unparsable rate returns -1 and leaves the port at its current baud rate.
				baudRate = -1;
			}
			
			if( baudRate != -1 && baudRate != Baudrate.BD_38400.getValue() ) {
				changeBaudRate(baudRate);
			}

			return baudRate;
		}
		
		return Baudrate.BD_38400.getValue();
	}
	
	/**
	 * Ember bootloader function 1: Start upload (XMODEM)
	 * 
	 * @throws IOException
	 * @throws FirmwareUpdateException
	 */
	private void runEmberBLFunction1() throws IOException, FirmwareUpdateException {
		byte [] readBuffer = new byte[256];
		
		//Initialize upload process
		xbeeSerialPort.writeData(CHAR_1.getBytes());
		
		// After '1' the first byte (a line ending) is discarded with a 1 s timeout. Then 'C' is
		// polled every 100 ms for up to 3 s.
		xbeeSerialPort.setReadTimeout(1000);
		//Read new line or carriage return
		xbeeSerialPort.readData(readBuffer, 1);
		xbeeSerialPort.setReadTimeout(500);
		
		int bRead = 0;
		byte received = (byte)-1;
		long endTime = System.currentTimeMillis() + 3000;
		
		//Wait for three seconds until receive C
		while(received != CHAR_C.getBytes()[0] && System.currentTimeMillis() < endTime) {
			//Read
			bRead=xbeeSerialPort.readData(readBuffer, 1);
			
			//Save character
			if( bRead > 0 ) {
				received = readBuffer[0];
			}
			
			//Wait before polling for data
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}

		//Check correct response
		if( received != CHAR_C.getBytes()[0] ) {
			throw new FirmwareUpdateException("Could not start the upload process.");
		}
	}
	
	/**
	 * Ember bootloader function 2: selects option 2 of the bootloader
	 * menu and waits for its echo.
	 * 
	 * @throws IOException
	 */
	private void runEmberBLFunction2() throws IOException {
		byte [] readBuffer = new byte[256];

		// Stale input is purged so the echo check only sees the answer to this '2'. The loop also
		// ends when no more bytes arrive.
		xbeeSerialPort.purge();
		
		//Select option 2
		xbeeSerialPort.writeData(CHAR_2.getBytes());
		
		byte received = (byte) -1;
		int bRead = xbeeSerialPort.readData(readBuffer, 1);
		
		while (bRead > 0 && received != CHAR_2.getBytes()[0]) {
			
			if (bRead > 0)
				received = readBuffer[0];
			
			bRead = xbeeSerialPort.readData(readBuffer, 1);
		}
	}
	
	/**
	 * Uploads a new firmware to the local device using the Xmodem
	 * protocol (used from Ember and gecko bootloaders).
	 * 
	 * @throws IOException
	 * @throws FirmwareUpdateException
	 */
	private void updateFirmwareXmodem() throws IOException, FirmwareUpdateException {
		//Send Carriage return
		xbeeSerialPort.writeData("\r".getBytes());
		// The carriage return redisplays the menu. Its output is purged after 1 s and the link is
		// given 5 s more before option '1'.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {}
		
		//Clean buffer.
		xbeeSerialPort.purge();
		
		//Wait a little for communication to settle.
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {}
		
		//Start the XModem upload
		runEmberBLFunction1();
		
		transferFirmwareFile(true, -1, -1);
		
		//Launch bootloader menu again to check if it has finished correctly.
		try {
			// Reopens the bootloader menu after the upload so option '2' below is read by the
			// menu.
			getBootloaderVersion();
		} catch (XBeeException e) {
			throw new FirmwareUpdateException("Could not access the bootloader menu. > " + e.getMessage());
		}
		
		runEmberBLFunction2();
		
		addLogLine(" [OK]");
		
		waitForReset();
	}
	
	/**
	 * Uploads a new firmware to the local device using the 
	 * proprietary protocol.
	 * 
	 * @param bootloaderVersion The version of the bootloader.
	 * @param protocolVersion The version of the protocol that must be used to communicate.
	 * @throws FirmwareUpdateException
	 * @throws IOException
	 */
	private void updateFirmwareProprietary(int bootloaderVersion, int protocolVersion)
			throws FirmwareUpdateException, IOException {
		int bytesRead = 0;
		
		byte [] readData = new byte[256];
		
		xbeeSerialPort.setReadTimeout(TIMEOUT_READ_C);
		
		xbeeSerialPort.purge();
		
		transferFirmwareFile(false, bootloaderVersion, protocolVersion);
		
		// The single byte read after 'F' is consumed but never checked. The purge that follows
		// drops any repeated reply before 'C' is sent.
		xbeeSerialPort.setReadTimeout(500);
		
		addLogLine(" [OK]");
		
		//Send finish command.
		xbeeSerialPort.writeData(COMMAND_FINISH.getBytes());
		//Wait for ack to finish command.
		xbeeSerialPort.readData(readData, 1);
		
		//Clean buffer, maybe modem is responding 2 times.
		xbeeSerialPort.purge();
		
		//Send verify command.
		beginMonitorSubTask("Verifying flash.", true);
		xbeeSerialPort.writeData(COMMAND_VERIFY.getBytes());
		
		bytesRead = 0;
		// Flash verification can take long, so the answer is awaited for up to 30 s before the
		// link is considered lost.
		long endTime = System.currentTimeMillis() + 30000;
		
		//Bytes available
		while( bytesRead == 0 && System.currentTimeMillis() < endTime ) {
			try {
				bytesRead = xbeeSerialPort.readData(readData, 1);
			} catch(IOException e) {
				//Check if the error is triggered by the bytes received or other one.
				if (!e.getMessage().contains("rxReadyCount"))
					throw e;

				// A read failure whose message mentions "rxReadyCount" is treated as the success
				// byte; any other IOException propagates.
				bytesRead = 1;
				readData[0] = TRANSFER_ACK;
				
				break;
			}
		}
		
		if( bytesRead == 0 ) {
			throw new FirmwareUpdateException("Communication with modem lost.");
		}
		else if( readData[0] != TRANSFER_ACK  ) {
			throw new FirmwareUpdateException("Image verification error.");
		} else {
			addLogLine(" [OK]");
			
			waitForReset();
		}
	}

	/**
	 * Transfers the memory pages for the Xmodem bootloader (Ember).
	 * 
	 * @param pages Pages to transfer.
	 * @throws IOException
	 * @throws FirmwareUpdateException
	 */
	private void transferXModem(ArrayList<MemPage> pages)
			throws IOException, FirmwareUpdateException{
		byte []readData = new byte[256];
		byte []writeData = null;
		
		int bytesRead = 0;
		
		byte sequenceNumber = (byte)0x01;
		
		MemPage page = null;
		
		int currentPage = 1;
		
		boolean ack = false;
		boolean nack = false;
		
		int tries = XMODEM_TRIES;
		
		//percentage progress
		int p = 0;
		int prevProgress = 0;
		int n = 0; //Block number
		
		//Set a long timeout for read operations.
		xbeeSerialPort.setReadTimeout(TIMEOUT_READ_XMODEM_ACK);
		
		xbeeSerialPort.purge();
		
		while( n < pages.size() ) {
			if (stopped)
				throw new FirmwareUpdateException("Firmware update stopped.");
			
			ack = false;
			nack = false;
			
			page = pages.get(n);
			
			//Print progress
			p=((currentPage)*100)/(pages.size());
			
			beginMonitorSubTask("Programming module:    %%PERCENT%%%".replace("%%PERCENT%%", ""+p), false);
			
			// Each frame is 133 bytes: SOH, block number, its complement, 128 data bytes and the 2
			// verification bytes. Only an ACK leaves the loop; timeouts, NAKs and 'C' each use up
			// one of the tries left for this page.
			while(!ack && tries > 0) {
				//Write a page of 128 bytes.
				//First byte: 0x01
				writeData = new byte[3 + 128 + 2];
				
				//Write header
				writeData[0] = XMODEM_SOH;
				writeData[1] = sequenceNumber;
				// One's complement of the block number. 0xFF is -1 as a byte, so block 0x01 gives
				// 0xFE and block 0x80 gives 0x7F.
				writeData[2] = (byte)((byte)0xFF - sequenceNumber);
				
				//Write page message
				try {
					// The frame is allocated fresh on every try, so a page shorter than 128 bytes
					// is sent zero padded. A longer page overflows the frame and aborts the
					// update.
					System.arraycopy(page.getPageBytes(), 0, writeData, 3, page.getPageBytes().length);
				} catch (IndexOutOfBoundsException ex) {
					throw new FirmwareUpdateException("Block size error. Maybe the firmware to flash is not compatible with the module.");
				}
				
				//Write checksums
				writeData[3+128] = page.getPageVerification()[0];
				writeData[4+128] = page.getPageVerification()[1];
				
				//Clean input
				xbeeSerialPort.purge();
				//Write page
				xbeeSerialPort.writeData(writeData);
				
				//Read ACK/NACK
				bytesRead=xbeeSerialPort.readData(readData, 1);
				
				//time out
				if( bytesRead == 0 ) {
					tries--;
				} else {
					// A 'C' is neither ACK nor NAK: it costs a try but does not set nack. Any
					// other byte is taken as the start of a text error from the bootloader.
					if (readData[0] == XMODEM_ACK) {
						ack = true;
						nack = false;
					} else if (readData[0] == XMODEM_NAK || readData[0] == CHAR_C.getBytes()[0])
						nack = readData[0] == XMODEM_NAK;
					else {
						// Drains the rest of the error text until the port is quiet for 10 ms.
						// Only bytes from 0x20 to 0x7D are kept for the message.
						String errorMsg = "";
						int btRead = 0;
						byte[] buffer = new byte[1];
						
						xbeeSerialPort.setReadTimeout(10);
						
						btRead = xbeeSerialPort.readData(buffer, 1);
						
						while(btRead > 0) {
							if ((buffer[0] >= 0x20) && (buffer[0] <= 0x7D)){
								errorMsg += new String(new byte[] {buffer[0]});
							}
							btRead = xbeeSerialPort.readData(buffer, 1);
						}
						
						throw new FirmwareUpdateException(errorMsg);
					}
						
					
					if( !ack )
						tries--;
				}
			}
			
			// nack can only still be true here when the tries ran out and the last answer was a
			// NAK. Running out of tries fails the page either way.
			if( nack == true || tries <= 0 ) {
				throw new FirmwareUpdateException("Error verifying the page written.");
			}
			
			//reset retry count
			tries = XMODEM_TRIES;
			
			// The byte is signed, so the modulo never takes effect. 0x7F is followed by 0x80 and
			// 0xFF by 0x00, which makes this a plain 8-bit wrap after the first block numbered 1.
			sequenceNumber = (byte)((sequenceNumber+1)%255);
			
			currentPage++;
			
			monitorWorked(1);
			
			prevProgress = printTransferProgress(prevProgress, p, n);
			
			n++;
		}
		
		xbeeSerialPort.writeData(new byte[] {XMODEM_EOT});
		
		//Read EOT ACK.
		xbeeSerialPort.setReadTimeout(TIMEOUT_STANDARD);
		
		bytesRead = 0;
		
		bytesRead = xbeeSerialPort.readData(readData, 1);

		long endTime = System.currentTimeMillis() + 1000;
		String msg = "";
		
		// After EOT the bootloader may print a message. It is collected for up to 1 s and matched
		// case-insensitively against "invalid firmware".
		while(bytesRead > 0 && System.currentTimeMillis() < endTime) {
			msg += new String(new byte[]{readData[0]});
			bytesRead = xbeeSerialPort.readData(readData, 1);
		}
		
		if (msg.toLowerCase().contains(XMODEM_ERROR_MSG)) {
			throw new FirmwareUpdateException("Error uploading image. > Invalid firmware.");
		}
	}
	
	private void transferProprietary(ArrayList<MemPage> pages,
											 int protocolVersion)
				throws IOException, FirmwareUpdateException {
		byte[] readData = new byte[256];
		int bytesRead = -1;
		
		int checksumTries = CHECKSUM_TRIES;
		int verifyTries = VERIFY_TRIES;
		
		int currentPage = 0;
		
		//percentage progress
		int p = 0;
		int prevProgress = 0;
		
		MemPage page = null;
		
		boolean written = false;
		
		for( int i = 0; i< pages.size(); i++ ) {
			if (stopped)
				throw new FirmwareUpdateException("Firmware update stopped.");
			
			bytesRead = -1;
			page = pages.get(i);

			//Print progress
			p=((i+1)*100)/(pages.size());
			
			written = false;
			
			beginMonitorSubTask("Programming module:    %%PERCENT%%%".replace("%%PERCENT%%", ""+p), false);
			
			// The checksum and verify retry budgets are separate and count per page. Either one
			// reaching 0 aborts the whole transfer.
			while(!written && checksumTries > 0 && verifyTries > 0) {
				//Send program command
				xbeeSerialPort.writeData(COMMAND_PROGRAM_PAGE.getBytes());
				
				//Send page index in inverse order
				byte[] pageBytes = page.getIndexByteArray();
				// The page index and verification bytes go out in reverse order. For example,
				// index bytes 00 01 are sent as 01 00. The command order is 'P', index, page
				// bytes, verification.
				byte[] pageInv = new byte[pageBytes.length];
				
				for (int j = 0; j < pageBytes.length; j++)
					pageInv[j] = pageBytes[pageBytes.length-j-1];
				
				xbeeSerialPort.writeData(pageInv);
					
				//Write the bytes of the page.
				xbeeSerialPort.writeData(page.getPageBytes());
				
				//Send verification in inverse order
				byte[] pageVer = page.getPageVerification();
				byte[] pageVerInv = new byte[pageVer.length];
				for (int j = 0; j < pageVer.length; j++)
					pageVerInv[j] = pageVer[pageVer.length-j-1];
					
				xbeeSerialPort.writeData(pageVerInv);
				
				//Read response
				bytesRead=xbeeSerialPort.readData(readData, 1);
				//Response received
				if( bytesRead == 0 ) {
					// A missing answer is not retried; it aborts at once. Any byte other than the
					// two error codes counts as the page being written.
					throw new FirmwareUpdateException("Communication with modem lost.");
				} else if( readData[0] == TRANSFER_ERROR_CHECKSUM  ) {
					checksumTries--;
					
					beginMonitorSubTask("Programming module:    %%PERCENT%%% (Checksum error, resending data)".replace("%%PERCENT%%", ""+p), false);
					
					if( checksumTries == 0 ) {
						throw new FirmwareUpdateException("Checksum error.");
					}
				} else if( readData[0] == TRANSFER_ERROR_VERIFY  ) {
					verifyTries--;
					
					beginMonitorSubTask("Programming module:    %%PERCENT%%% (Page program failure, reprogramming page)".replace("%%PERCENT%%", ""+p), false);
					
					if( verifyTries == 0 ) {
						throw new FirmwareUpdateException("Exceeded the number of retries.");
					}
				} else {
					written = true;
				}
			}

			// Reset the budgets so each page starts with the full 3 checksum and 3 verify tries.
			written = false;
			checksumTries = CHECKSUM_TRIES;
			verifyTries = VERIFY_TRIES;
			
			monitorWorked(1);
			
			prevProgress = printTransferProgress(prevProgress, p, currentPage);
			
			currentPage++;
		}
	}
	
	
	
	/**
	 * Transfers the memory pages of the indicated binary file.
	 * 
	 * @param xmodem <code>true</code> if xmodem FW file is needed, <code>false</code> otherwise.
	 * @param bootloaderVersion The current bootloader version.
	 * @param protocolVersion The protocol version of the bootloader.
	 * 
	 * @throws FirmwareUpdateException
	 * @throws IOException
	 */
	private void transferFirmwareFile(boolean xmodem, int bootloaderVersion, int protocolVersion)
			throws FirmwareUpdateException, IOException {
		//Get binary file
		String binaryFile = getFWBinaryFile(xmodem, bootloaderVersion);
		//Get transfer mode
		int transferMode = getFWTransferMode(binaryFile, xmodem);
		//Get firmware file
		FirmwareFile firmwareFile = getFWFile(binaryFile, transferMode, xmodem, bootloaderVersion);
		//Get mem pages
		ArrayList<MemPage> pages = getFWMemPages(firmwareFile, transferMode);
		
		// Total work equals the page count; the transfer loops report one unit per page.
		beginMonitorTask("Updating XBee radio firmware...", pages.size(), false);
		
		// XModem is used for every .gbl and for mode 0. Only then are empty pages sent too, since
		// getFWMemPages keeps them for mode 0.
		if (xmodem || transferMode == 0)
			transferXModem(pages);
		else
			transferProprietary(pages, transferMode);
	}

	/**
	 * Returns the name of the binary file with complete path and extension.
	 * 
	 * @param xmodem Determines if we are updating a xmodem modem or not.
	 * @param bootloaderVersion The version of the running bootloader.
	 * 
	 * @return Uncompressed Firmware file to flash.
	 */
	public String getFWBinaryFile(boolean xmodem, int bootloaderVersion) {
		String binaryFile = xbeeFirmware.getBinaryFilePath();
		String firmwareFile = "";
		
		// .gbl wins whenever it exists. Otherwise .ebin is used for the proprietary path with
		// bootloader version 1000 or higher, and .ehx2 in every other case.
		if( new File(binaryFile+".gbl").exists() )
			firmwareFile = binaryFile + ".gbl";
		else if( !xmodem && bootloaderVersion >= 1000 )
			firmwareFile = binaryFile + ".ebin";
		else
			firmwareFile = binaryFile + ".ehx2";
		
		return firmwareFile;
	}
	
	/**
	 * Gets the Transfer Mode that must be used to transfer the FW.
	 * 
	 * @param firmwareFileName Name of the binary firmware file (with complete path and extension)
	 * @param xmodem <code>true</code> if xmodem is used, <code>false</code> otherwise.
	 * 
	 * @return The transfer mode needed to transfer the binary file with the provided 
	 * binary file name.
	 * 
	 */
	public int getFWTransferMode(String firmwareFileName, boolean xmodem) {
		int transferMode = 1;
		
		// Depends on the protocolVersion field, not on a parameter. It must already have been read
		// from the bootloader.
		if( !xmodem && !firmwareFileName.endsWith(".gbl") ) {
			transferMode = (protocolVersion == 0 ? 1 : 2);
		} else {
			transferMode = 0;
		}
		
		return transferMode;
	}
	
	/**
	 * Returns a FirmwareFile that contains the information already parsed from hex file.
	 * 
	 * @param firmwareFileName Complete path to the firmware file with extension.
	 * @param transferMode Transfer mode to use.
	 * @param xmodem <code>true</code> if xmodem is used, <code>false</code> otherwise.
	 * 
	 * @return The FirmwareFile object representing the complete firmware file.
	 * 
	 * @throws FirmwareUpdateException
	 * @throws IOException
	 */
	public FirmwareFile getFWFile(String firmwareFileName, int transferMode, boolean xmodem)
			throws FirmwareUpdateException, IOException {
		return getFWFile(firmwareFileName, transferMode, xmodem, -1);
	}
	
	/**
	 * Returns a FirmwareFile that contains the information already parsed from hex file.
	 * 
	 * @param firmwareFileName Complete path to the firmware file with extension.
	 * @param transferMode Transfer mode to use.
	 * @param xmodem <code>true</code> if xmodem is used, <code>false</code> otherwise.
	 * @param bootloaderVersion The current bootloader version.
	 * 
	 * @return The FirmwareFile object representing the complete firmware file.
	 * 
	 * @throws FirmwareUpdateException
	 * @throws IOException
	 */
	public FirmwareFile getFWFile(String firmwareFileName, int transferMode, boolean xmodem, int bootloaderVersion)
			throws FirmwareUpdateException, IOException {
		boolean xmodemFirmwareFile = false;
		boolean ebinFirmwareFile = false;
		
		int flashPageSize = ParsingUtils.hexStringToInt(xbeeFirmware.getFlashPageSize());
		
		if (xmodem) {
			if (!firmwareFileName.endsWith(".gbl"))
				xmodemFirmwareFile = true;
		} else {
			// A non-.gbl file for a bootloader below 1000 is the .ehx2 image, so both flags are
			// set.
			if(!firmwareFileName.endsWith(".gbl") && bootloaderVersion < 1000) {
				xmodemFirmwareFile = true;
				ebinFirmwareFile = true;
			}
		}
		
		return new FirmwareFile(firmwareFileName,xmodemFirmwareFile,ebinFirmwareFile,
				flashPageSize,transferMode);
	}

	/**
	 * Get selected mem pages array.
	 * @param firmwareFile Object representing the firmware file.
	 * @param transferMode Transfer mode to use.
	 * 
	 * @return Array with the expected pages.
	 * 
	 * @throws FirmwareUpdateException
	 * @throws IOException
	 */
	public ArrayList<MemPage> getFWMemPages(FirmwareFile firmwareFile, int transferMode)
			throws FirmwareUpdateException, IOException {
		
		ArrayList<MemPage> pages = null;
		
		if( transferMode == 1 || transferMode == 2 )
			pages = firmwareFile.getNotEmptyMemPages();
		else
			pages = firmwareFile.getMemPages();
		
		return pages;
	}
	
	private void waitForReset() {
		// The firmware's update timeout is in milliseconds; -1 means 3000 ms.
		waitForReset(this.xbeeFirmware.getUpdateTimeout() == -1 ? 3000 : this.xbeeFirmware.getUpdateTimeout());
	}
	
	private void waitForAppToLaunch() {
		// Three 1 s ticks, matching getWaitForAppLaunchTimeout.
		beginMonitorTask("Updating XBee radio firmware...", 3, false);
		beginMonitorSubTask("Waiting for firmware application to launch.", false);
		for (long i = 0; i < 3; i++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}

			this.monitorWorked(1);
		}
	}
	
	private boolean isBootloaderActive() {
		return isBootloaderActive(false);
	}
	
	public boolean isBootloaderActive(boolean silent) {
		boolean ret = false;
		
		if (!silent)
			beginMonitorSubTask("Looking for active bootloader.", true);
		
		//Close the previous serial port, if any
		if (xbeeSerialPort != null && xbeeSerialPort.isConnected()) {
			xbeeSerialPort.disconnect();
		}
		
		// Without an explicit port name, the name of the previously used port is reused.
		if (xbeeSerialPort != null) {
			if (port == null)
				port = xbeeSerialPort.getPort();
		}
		
		XBeeSerialPortParameters newParams = new XBeeSerialPortParameters(                          
				Baudrate.BD_38400.getValue(), DataBits.DATA_8.getValue(), 
				StopBits.SB_1.getValue(), Parity.NONE.getValue(), 
				FlowControl.NONE.getValue());
		
		// A new port object is created at 38400 8N1 each time, replacing any previous one.
		xbeeSerialPort = (AbstractXBeeSerialPort) XBee.getPortInterface(port, newParams);
		
		try {
			xbeeSerialPort.connect();
		} catch (XBeeException e) {
			throwErrorText("Error opening the serial connection. > " + e.getMessage());
			xbeeSerialPort = null;
			return false;
		}
		
		String hwVersion;
		
		try {
			// Any exception means no bootloader answered, and the port is closed. A non-null
			// version means it is active.
			hwVersion = getHardwareVersion();
			
			if (hwVersion != null) {
				ret = true;
				
				if (!silent) {
					addLogLine("[OK]");
					addLogLine("        Module is in programming mode.");
				}
			}
		} catch(Exception e) {
			xbeeSerialPort.disconnect();
		}
		
		return ret;
	}
	
	private boolean resetAndEnterBootloader(boolean silent) {
		
		int ret = 0;
		
		if (!silent)
			beginMonitorSubTask("Resetting and entering bootloader.", true);
		
		DeviceRecoverer recoverer = new DeviceRecoverer(xbeeSerialPort, 1, listener);
		ret = recoverer.recoverDevice();
		
		//Recovery result: 5 is a reset error, 2 means the device is in the bootloader.
		if (ret == 5) {
			if (!silent)
				throwError(recoverer.getErrorMessage(), false);
			
			return false;
		}
		
		if (ret != 2) return false;
		
		try {
			reConfigurePort(Baudrate.BD_38400.getValue());
		} catch (XBeeException ex) {
			if (!silent)
				throwError("Could not configure the serial port to communicate with the bootloader. > " + ex.getMessage(), false);
			
			return false;
		}
		
		try {
			xbeeSerialPort.connect();
		} catch (XBeeException e) {
			if (!silent)
				throwError("Error opening the serial connection. > " + e.getMessage(), false);
			
			return false;
		}
		
		return true;
	}
	
	private boolean initializeSerialConnection() {
		if (xbeeDevice.getXBeeInterface() instanceof AbstractXBeeSerialPort) {
			this.xbeeSerialPort = (AbstractXBeeSerialPort)xbeeDevice.getXBeeInterface();
			
			if (!connectDeviceWithRetries())
				return false;
			
			// These host port parameters are restored after a modem update changes the serial
			// settings.
			currentParams = xbeeSerialPort.getPortParameters();
		} else {
			throwError("Selected radio module has an invalid connection interface.", false);
			return false;
		}
		
		return true;
	}

	private boolean isProgrammingMode() {
		byte[] buffer = new byte[16];
		int btRead = 0;
		long endTime = System.currentTimeMillis() + 200;

		// Writes a carriage return and 'A', then waits up to 200 ms for the Gen3 'U' or the Gecko
		// 38400 'S' prompt.
		try {
			//Clear buffer
			xbeeSerialPort.writeData("\r".getBytes());
			xbeeSerialPort.writeData("A".getBytes());
			
			while (btRead == 0 && endTime > System.currentTimeMillis()) {
				
				btRead = xbeeSerialPort.readData(buffer, 1);
				
				if (btRead > 0 && buffer[0] == PROMPT_GEN3.getBytes()[0]
						|| buffer[0] == PROMPT_GECKO_38400.getBytes()[0]) {
					return true;
				}
				
				if (btRead > 0) 
					System.out.println("PG MODE PROMPT: "+buffer[0]);
			}
		} catch (IOException e) {
			return false;
		}

		return false;
	}
	
	private boolean getHWVersionATStep() {
		beginMonitorSubTask("Getting device information.", true);
		
		try {
			hardwareVersion = XBeeConfiguration.readParameter(xbeeDevice, AT_COMMAND_HW_VERSION, listener);
		} catch (XBeeException e) {
			throwError("Could not get the device information. > " + e.getMessage(), false);
			return false;
		}
		
		if (hardwareVersion != null) {
			// Normalises the AT "HV" answer to "0x" plus at least two hex digits; for example,
			// value 0xA becomes "0x0a".
			HardwareVersion hv = HardwareVersion.get(HexUtils.hexStringToByteArray(hardwareVersion)[0]);
			String version = Integer.toHexString(hv.getValue());

			int padding = 2 - version.length();
			for(int i = 0; i < padding; i++) {
				version = "0" + version;
			}
			
			hardwareVersion = "0x" + version;
		}
		
		if (hardwareVersion == null) {
			throwError("Could not get the device information.", false);
			return false;
		}
		
		if (!xbeeFirmware.getHardwareVersion().toLowerCase().equals(hardwareVersion.toLowerCase())) {
			throwError("The selected firmware is not compatible with the radio module.", false);
			return false;
		}
		
		addLogLine("[OK]");
		
		// Cleared so the bootloader step reads the hardware version again. The AT value only
		// served this compatibility check.
		hardwareVersion = null;
		
		return true;
	}
	
	private boolean enterProgrammingModeStep() {
		//Enter programming mode
		beginMonitorSubTask("Entering programming mode.", true);

		try {
			enterProgrammingMode();
		} catch (XBeeException e) {
			throwError("Could not enter programming mode. > " + e.getMessage(), false);
			return false;
		}
		
		addLogLine("[OK]");
		
		return true;
	}
	
	private boolean configurePortStep() {
		beginMonitorSubTask("Configuring port for bootloader.", true);
		
		try {
			configurePortForBootloader();
		} catch (XBeeException e) {
			throwError("Could not configure the serial port to communicate with the bootloader. > " + e.getMessage(), false);
			return false;
		}
		
		addLogLine("[OK]");
		
		return true;
	}
	
	private boolean getHWVersionBootloaderStep(boolean inBootloader) {
		beginMonitorSubTask("Getting hardware version.", true);
		
		try {
			this.hardwareVersion = this.getHardwareVersion();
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
		
		if (hardwareVersion == null) {
			throwError("Could not read the hardware version of the radio module. > ", false);
			return false;
		}
		
		// In bootloader mode and for "0x19" the firmware match is skipped, because no real
		// hardware version is available.
		if (!inBootloader && !hardwareVersion.toLowerCase().equals(HARDWARE_VERSION_EMBER) &&
				!xbeeFirmware.getHardwareVersion().toLowerCase().equals(hardwareVersion.toLowerCase())) {
			throwError("Hardware version is not compatible with the specified firmware.", false);
			return false;
		}
		
		addLogLine("[OK]");
		
		if (hardwareVersion.toLowerCase().equals(HARDWARE_VERSION_EMBER))
			addLogLine("        " + "Hardware version: %%HW_VERSION%%".replace("%%HW_VERSION%%", "N/A"));
		else
			addLogLine("        " + "Hardware version: %%HW_VERSION%%".replace("%%HW_VERSION%%", hardwareVersion));
		
		return true;
	}
	
	/**
	 * Gets the region from module. It requires that the connection 
	 * with the module is already established. Has to be executed on bootloader.
	 *
	 * @return The XBeeRegion that matches the region read from the hardware
	 * @throws IOException
	 */
	private XBeeRegion getDeviceRegion() throws IOException {
		byte [] readData = new byte[256];
		int bytesRead = 0;
		byte [] buffer = new byte[256];
		int totalRead = 0;
		
		//Clean input
		xbeeSerialPort.purge();
		//Send region command
		xbeeSerialPort.writeData(COMMAND_REGION.getBytes());
		
		// Always waits the full 300 ms. Fewer than two bytes means region ALL, which later passes
		// the region check.
		long endTime = System.currentTimeMillis() + TIMEOUT_STANDARD*3; 
		
		while( endTime  > System.currentTimeMillis() ) {
			bytesRead = xbeeSerialPort.readData(readData, 1);
			
			//Response received
			if( bytesRead > 0 ) {
				System.arraycopy(readData, 0, buffer, totalRead, bytesRead);
				totalRead += bytesRead;
			}
		}
		
		int region = XBeeRegion.ALL.getID();
		
		if( totalRead > 1 )
			region = buffer[0];
		
		return XBeeRegion.get(region);
	}
	
	/**
	 * Gets the compatibility number from the hardware. A firmware can only
	 * be loaded if its compatibility number is not lower than the hardware one.
	 * 
	 * @return The hardware compatibility number.
	 * 
	 * @throws IOException
	 */
	private int getDeviceCompatibilityNumber() throws IOException {
		byte [] readData = new byte[256];
		int bytesRead = 0;
		byte [] buffer = new byte[256];
		int totalRead = 0;
		
		//Clean input
		xbeeSerialPort.purge();
		//Send hardware version command
		xbeeSerialPort.writeData(COMMAND_HW_VERSION.getBytes());
		
		long endTime = System.currentTimeMillis() + TIMEOUT_STANDARD*3; 
		
		while( endTime  > System.currentTimeMillis() ) {
			bytesRead = xbeeSerialPort.readData(readData, 1);
			
			//Response received
			if( bytesRead > 0 ) {
				System.arraycopy(readData, 0, buffer, totalRead, bytesRead);
				totalRead += bytesRead;
			}
		}
		
		int compatNumber = 0;
		
		// The compatibility number is byte 4 of the 'V' answer. Fewer than two bytes received
		// gives 0.
		if( totalRead > 1 )
			compatNumber = buffer[4];
		
		return compatNumber;
	}
	
	/**
	 * Checks if the update process must be performed through XModem
	 * bootloader and updates run it or performs the proprietary firmware
	 * update.
	 * 
	 * @return True if all went correctly, false otherwise. On error, an error is
	 * shown to the user.
	 **/
	private boolean updateFirmwareStep() {
		
		if (hardwareVersion.equals(HARDWARE_VERSION_EMBER))
			return updateFirmwareXmodemStep();
		
		return updateFirmwareProprietaryStep();
	}
	
	/**
	 * Updates the firmware of an ember based radio using the XModem protocol.
	 * 
	 * @return True if all went correctly, false otherwise. On error, an error is
	 * shown to the user.
	 */
	private boolean updateFirmwareXmodemStep() {
		boolean ret = false;
		
		// An incompatible Gecko bootloader still gets option '2' so it leaves the upload menu.
		if (checkGeckoCompatibility()) {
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
			ret = true;
		} else {
			throwError("Invalid firmware image. > Device's bootloader is not compatible with this firmware image.", false);
			
			try {
				runEmberBLFunction2();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		//Disconnect from module
		disconnectDevice();
		
		return ret;
	}
	
	/**
	 * Gets the bootloader version of the current running bootloader
	 * 
	 * @return True if all went correctly, false otherwise.
	 */
	private boolean getBootloaderVersionStep() {
		beginMonitorSubTask("Getting bootloader version.", true);
		
		try {
			String versionStr = getBootloaderVersion();
			
			if (versionStr.equals(BOOTLOADER_VERSION_OLD_A)
					|| versionStr.equals(BOOTLOADER_VERSION_OLD_B)) {
				throwError("Unsupported bootloader version (too old).", false);
				return false;
			} else {
				try {
					// The version must be a plain integer; it later chooses between the .ebin and
					// .ehx2 images.
					bootloaderVersion = Integer.parseInt(versionStr);
				} catch(Exception e) {
					throwError("Could not get the bootloader version > Invalid bootloader version.", false);
					return false;
				}
			}
		} catch (IOException e) {
			throwError("Could not get the bootloader version. > " + e.getMessage(), false);
			return false;
		} catch (XBeeException e) {
			throwError("Could not get the bootloader version. > " + e.getMessage(), false);
			return false;
		}
		
		addLogLine("[OK]");
		
		addLogLine("        " + "Bootloader version: %%BOOT_VERSION%%".replace("%%BOOT_VERSION%%", ""+bootloaderVersion));
		
		return true;
	}
	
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
		
		addLogLine("        " + "Bootloader protocol version: %%PROTOCOL_VERSION%%".replace("%%PROTOCOL_VERSION%%", ""+protocolVersion));
		
		return true;
	}
	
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
	
	private boolean changeBaudRateStep() {
		beginMonitorSubTask("Upgrading baud rate.", true);
		
		int prevBaudRate = 0;
		
		try {
			prevBaudRate = changeBaudRate();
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
		
		addLogLine("        Flashing with a baud rate of "+prevBaudRate);
		
		return true;
	}
	
	private boolean checkRegionStep() {
		XBeeRegion deviceRegion = XBeeRegion.ALL;
		try {
			//Check region
			beginMonitorSubTask("Checking region compatibility.", true);
			
			deviceRegion = getDeviceRegion();
			
			// Devices reporting ALL accept any firmware region.
			if( deviceRegion != XBeeRegion.ALL && deviceRegion != getRegionLock(xbeeFirmware) ) {
				throwError(String.format("Region of module (%s) differs from firmware one (%s)", deviceRegion, getRegionLock(xbeeFirmware)), false);
				return false;
			}
			
		} catch (IOException e) {
			throwError("Could not check region. > " + e.getMessage(), false);
			return false;
		}
		
		addLogLine("[OK]");
		
		addLogLine("        " + String.format("Region of module matches the firmware one (%s)", deviceRegion));
		
		return true;
	}
	
	private boolean checkCompatibilityNumberStep() {
		compatibilityNumber = 0;
		
		try {
			//Check compatibility number
			beginMonitorSubTask("Checking compatibility number.", true);
			
			compatibilityNumber = getDeviceCompatibilityNumber();
			
			int compatNumberFirmware = 0;
			
			try {
				// A firmware value that is not hex counts as 0. Any device number above 0 then
				// rejects the firmware.
				compatNumberFirmware = Integer.parseInt(xbeeFirmware.getCompatibilityNumber(), 16);
			}//In case the parse produces an exception the number should be 0.
			catch (NumberFormatException ex) {}
			
			if( compatibilityNumber > compatNumberFirmware ) {
				throwError(String.format("Hardware compatibility number (%s) is greater than the firmware (%s)",
						compatibilityNumber, compatNumberFirmware), false);
				return false;
			}
		} catch (IOException e) {
			throwError("Could not check compatibility number. > " + e.getMessage(), false);
			return false;
		}
		
		addLogLine("[OK]");
		
		addLogLine("        " + String.format("Hardware compatibility number (%s) supported",
				compatibilityNumber));
		
		return true;
	}
	
	private boolean updateFirmwareProprietaryStep() {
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

		//If there is no need to update the modem afterwards,
		//disconnect from device.
		if (!modemUpdateRequired || firmwareDowngrade)
			disconnectDevice();
		
		return true;
	}

	private boolean getCellularModemFirmwareStep() {
		// A missing modem image is downloaded only when downloads are forced.
		if (!modemManager.modemFirmwareExists() && forceModemFWDownload) {
			addLogLine("        New cellular modem firmware needs to be downloaded.");
			
			if (!modemManager.downloadModemFirmware()) {
				throwError(modemManager.getErrorMessage(), false);
				return false;
			}
		}
		
		return true;
	}
	
	private boolean determineModemUpdateProtocol() {
		boolean usbUpdate = modemManager.supportsUsbUpdate();
		boolean packagedUpdate = modemManager.supportsPackagedUpdate();
		
		//Both USB and packaged (FOAT) updates supported: let the user choose
		if (usbUpdate && packagedUpdate) {
			String[] options = new String[]{ModemUpdateProtocol.USB.getName(), ModemUpdateProtocol.FOAT.getName(), "Abort"};
			int response = XBeeAddon.openDialog("Cellular firmware update",
					QUESTION_CELLULAR_FW_UPDATE_OPTION, null, 6, options, 0);
			
			// Option 0 is USB and 1 is FOAT; the third option or closing the dialog aborts.
			if (response != 0 && response != 1)
				return false;
			
			if (response == 0 && XBeeAddon.isXCTU()) {
				if (!XBeeAddon.openModemUpdateUsbDialog(false))
					return false;
			}
			
			modemManager.setUpdateProtocol(response == 0 ? ModemUpdateProtocol.USB : ModemUpdateProtocol.FOAT);
		} else if (usbUpdate) {
			if (XBeeAddon.isXCTU()) {
				if (!XBeeAddon.openModemUpdateUsbDialog(true))
					return false;
			}
			
			modemManager.setUpdateProtocol(ModemUpdateProtocol.USB);
		} else {
			if (prefsListener.getShowWarningModemFWUpdatePreference()) {
				boolean[] confirms = XBeeAddon.openDontShowAgainQuestion("Cellular firmware update",
						"The XBee firmware update operation requires also to update the cellular modem firmware. This process may take up to 30 minutes.\n\nDo you want to continue anyway?");
				
				// confirms[1] is the "don't show again" choice and confirms[0] the answer to
				// continue.
				if (confirms[1])
					prefsListener.setShowWarningModemFWUpdatePreference(false);
				
				if (!confirms[0])
					return false;
			}
			
			modemManager.setUpdateProtocol(ModemUpdateProtocol.FOAT);
		}
		
		return true;
	}
	
	public boolean updateModemFirmwareStep() {
		//Get modem type and serial connection.
		if (xbeeDevice == null) {
			beginMonitorSubTask("Discovering cellular device.", true);
			
			disconnectDevice();
			
			String error = null;
			
			// Reached from the bootloader path with no device object. Up to 3 discovery rounds are
			// tried, falling back to DeviceRecoverer settings when plain detection finds nothing.
			int retries = 3;
			
			while (xbeeDevice == null && retries > 0) {
				try {
					xbeeDevice = XBee.getXBeeDevice(port, DEFAULT_BAUD_RATES_CELLULAR,
							DEFAULT_DATA_BITS, DEFAULT_PARITIES, DEFAULT_STOP_BITS,
							DEFAULT_FLOW_CONTROLS);
					
					if (xbeeDevice == null) {
						DeviceRecoverer recoverer = new DeviceRecoverer(port, listener);
						recoverer.recoverDevice();
						
						XBeeSerialPortParameters params = recoverer.getNewSerialPortParameters();
						
						XBeeDeviceDiscovery deviceDiscover = new XBeeDeviceDiscovery(port,
								params.baudrate, params.dataBits, params.parity,
								params.stopBits, params.flowControl, false, listener);
						
						ArrayList<XBeeDevice> devices = deviceDiscover.discoverDevices();
						
						if (!devices.isEmpty())
							xbeeDevice = devices.get(0);
					}
				} catch (XBeeException e) {
					error = "Could not discover the cellular device. > " + e.getMessage();
					
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {}
				}
				
				retries--;
			}
			
			if (xbeeDevice == null) {
				throwError(error == null ? "Could not discover the cellular device." : error, false);
				disconnectDevice();
				return false;
			}
			
			// Re-establishes xbeeSerialPort and currentParams for the newly found device.
			if (!initializeSerialConnection()) {
				disconnectDevice();
				return false;
			}
			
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
			
			if (!determineModemUpdateProtocol()) {
				modemUpdateRequired = false;
				throwError("Firmware update aborted by the user.", false);
				disconnectDevice();
				return false;
			}
			
			try {
				XBeeConfiguration.sendATCommandAsync(xbeeDevice, new ATCommand(AT_COMMAND_FORCE_RESET), true);
			} catch (XBeeException e) {
				e.printStackTrace();
			}
			
			//Download the modem FW if needed.
			if (!getCellularModemFirmwareStep()) {
				disconnectDevice();
				return false;
			}
		}

		// From here on the device's own connection is used, so this updater's raw port must be
		// released first.
		xbeeSerialPort.disconnect();
		
		// Without a modem image and with downloads not forced, the modem step ends as a success
		// with nothing done.
		if (!modemManager.modemFirmwareExists() && !forceModemFWDownload) {
			disconnectDevice();
			return true;
		}
		
		if (!xbeeDevice.isConnected()) {
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, getUpdateFirmwareProcessId(xbeeDevice), true);
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
			}
			
			if (!connectDeviceWithRetries()) {
				disconnectDevice();
				return false;
			}
		}
		
		if (currentParams != null && xbeeDevice.getXBeeInterface() instanceof AbstractXBeeSerialPort) {
			try {
				((AbstractXBeeSerialPort)xbeeDevice.getXBeeInterface()).setPortParameters(currentParams);
			} catch (XBeeException e) {
				e.printStackTrace();
			}
		}
		
		if (modemManager.getUpdateProtocol() == ModemUpdateProtocol.FOAT) {
			if (!preConfigureModuleFoat())
				return false;
		}
		
		boolean ret = modemManager.updateModem();
		
		// Configuration changed for FOAT is restored whether or not the modem update succeeded.
		if (modemManager.getUpdateProtocol() == ModemUpdateProtocol.FOAT)
			restoreCellularConfiguration();
		
		if (!ret) {
			disconnectDevice();
			return false;
		}
		
		// During a downgrade the radio firmware is flashed next, so the connection stays open.
		if (!firmwareDowngrade)
			disconnectDevice();
		
		return true;
	}
	
	private boolean preConfigureModuleFoat() {
		try {
			try {
				// The original mode and baud rate are saved so restoreCellularConfiguration can
				// undo the changes. A null mode means there is nothing to restore.
				currentMode = XBeeMode.getById(Integer.parseInt(XBeeConfiguration.readParameter(xbeeDevice, AT_COMMAND_API_ENABLE, listener)));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				currentMode = null;
			}
			
			if (currentMode != XBeeMode.API) {
				XBeeConfiguration.setParameter(xbeeDevice, AT_COMMAND_API_ENABLE, String.valueOf(XBeeMode.API.getID()), listener);
				xbeeDevice.setMode(XBeeMode.API);
			}
			
			currentBaudRate = XBeeConfiguration.readParameter(xbeeDevice, AT_COMMAND_BAUD_RATE, listener);
			
			Baudrate newBaudRate;
			
			// 230400 on macOS and Linux; 460800 on Windows, falling back to 230400. If neither is
			// accepted, the module's current rate is kept.
			if (XBeeAddon.isMACOS() || XBeeAddon.isLinux())
				newBaudRate = Baudrate.BD_230400;
			else
				newBaudRate = Baudrate.BD_460800;
			
			// BD takes the baud rate index in hex, not the rate itself. The host port then
			// switches to that rate with hardware flow control.
			ATCommandStatus status = XBeeConfiguration.setParameter(xbeeDevice, AT_COMMAND_BAUD_RATE,
					Integer.toHexString(newBaudRate.getIndex()), listener);
			
			//In Windows, if the baudrate value is not correctly set, try again with the next value.
			if (status != ATCommandStatus.OK && XBeeAddon.isWindows()) {
				newBaudRate = Baudrate.BD_230400;
				status = XBeeConfiguration.setParameter(xbeeDevice, AT_COMMAND_BAUD_RATE,
						Integer.toHexString(newBaudRate.getIndex()), listener);
			}
			
			//If the new baudrate could not be set, keep the current one.
			if (status != ATCommandStatus.OK)
				newBaudRate = Baudrate.getByIndex(Integer.parseInt(currentBaudRate, 16));
			
			((AbstractXBeeSerialPort)xbeeDevice.getXBeeInterface()).setPortParameters(
					new XBeeSerialPortParameters(newBaudRate.getValue(), DataBits.DATA_8.getValue(),
							StopBits.SB_1.getValue(), Parity.NONE.getValue(), FlowControl.HARDWARE.getValue()));
			
			return true;
		} catch (Exception e) {
			// Undoes whatever was changed before the failure, then closes the connection.
			restoreCellularConfiguration();
			
			disconnectDevice();
			
			throwError("Error optimizing the Cellular module for modem update > " + e.getMessage(), false);
		}
		
		return false;
	}
	
	private void restoreCellularConfiguration() {
		try {
			// The module's baud rate is restored first, then the host port, so both sides stay in
			// step before AP is sent.
			if (currentBaudRate != null) {
				XBeeConfiguration.setParameter(xbeeDevice, AT_COMMAND_BAUD_RATE, currentBaudRate, listener);
				
				if (currentParams != null)
					((AbstractXBeeSerialPort)xbeeDevice.getXBeeInterface()).setPortParameters(currentParams);
			}
			
			if (currentMode != null) {
				XBeeConfiguration.setParameter(xbeeDevice, AT_COMMAND_API_ENABLE, String.valueOf(currentMode.getID()), listener);
				xbeeDevice.setMode(currentMode);
			}
		} catch (XBeeException e) {
			e.printStackTrace();
		}
	}
	
	private boolean updateBootloaderStep() {
		// Nothing to do when no update was needed or the user skipped it.
		if (!bootloaderUpdateRequired)
			return true;
		
		boolean ret = false;
		
		if (checkGeckoCompatibility()) {
			try {
				addLogText("- Transferring bootloader... ");
				printTransferHeader();

				transferBootloader();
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
			
			addLogText("- Waiting for firmware application to launch... ");
			waitForAppToLaunch();
			addLogLine(" [OK]");
			
			ret = true;
		} else {
			throwError("Invalid bootloader. > Device's bootloader is not compatible with the bootloader required by the selected firmware.", false);
			
			try {
				runEmberBLFunction2();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	/**
	 * Updates the bootloader to the one required by the firmware.
	 * 
	 * @throws IOException 
	 * @throws FirmwareUpdateException 
	 */
	private void transferBootloader() throws FirmwareUpdateException, IOException {
		beginMonitorTask("Updating XBee bootloader...", -1, false);
		
		//Get mem pages
		ArrayList<MemPage> pages = getBootloaderFile().getMemPages();
		
		//Send Carriage return
		xbeeSerialPort.writeData("\r".getBytes());
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {}
		
		//Clean buffer.
		xbeeSerialPort.purge();
		
		// The bootloader image always goes over XModem with all pages, and transfer mode 0 is
		// used.
		runEmberBLFunction1();
		
		beginMonitorTask("Updating XBee bootloader...", pages.size(), false);
		
		//Transfer the pages
		transferXModem(pages);
		
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {}
		
		// After a 3 s pause, '2' is sent with no echo check, unlike runEmberBLFunction2.
		xbeeSerialPort.writeData(CHAR_2.getBytes());
	}
	
	/**
	 * Returns the FirmwareFile that can represent the bootloader image to use.
	 * 
	 * @return The complete bootloader file representation.
	 * 
	 * @throws FirmwareUpdateException If there is any error getting the bootloader image.
	 */
	public FirmwareFile getBootloaderFile() throws FirmwareUpdateException{
		boolean xmodemFirmwareFile = false;
		boolean ebinFirmwareFile = false;
		
		int flashPageSize = ParsingUtils.hexStringToInt(xbeeFirmware.getFlashPageSize());
		
		String bootloaderFileName = xbeeFirmware.getBootloaderFilePath(this.isCellular);
		
		int transferMode = 0;
		
		// A null path is reported with the expected file name; a path that is not a regular file
		// is reported with the path.
		if (bootloaderFileName == null)
			throw new FirmwareUpdateException(String.format("Bootloader file '%s' does not exist.", xbeeFirmware.getBootloaderFileName(this.isCellular)));
		
		File file = new File(bootloaderFileName);
		if (!file.isFile())
			throw new FirmwareUpdateException(String.format("Bootloader file '%s' does not exist.", bootloaderFileName));
		
		return new FirmwareFile(bootloaderFileName,xmodemFirmwareFile,ebinFirmwareFile,
				flashPageSize,transferMode);
	}
	
	public String getUpdateFirmwareProcessId(XBeeDevice xbeeDevice) {
		return String.format(UPDATE_FIRMWARE_PROCESS_ID, xbeeDevice.getAddressString());
	}
	
	public void disconnectDevice() {
		// Prefers releasing the device through the connections manager. The raw port is closed
		// only when there is no device.
		if (xbeeDevice != null)
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, getUpdateFirmwareProcessId(xbeeDevice), false);
		else if (xbeeSerialPort != null)
			xbeeSerialPort.disconnect();
	}

	/**
	 * Verifies if the binary (.gbl, .ehx2 or .ebin) firmware file exits. 
	 * If the file exists checks the actual length.
	 * 
	 * @return True if the file exists, false otherwise (error dialog displayed).
	 */
	private boolean verifyFirmwareFileExistsStep() {
		String fwPath = this.xbeeFirmware.getBinaryFilePath();
		
		File fileGBL = new File(fwPath + ".gbl");
		File fileEHX2 = new File(fwPath + ".ehx2");
		File fileEBIN = new File(fwPath + ".ebin");
		
		if (!fileGBL.exists() && !fileEHX2.exists() && !fileEBIN.exists()) {
			throwError("File '%%FILE%%' does not exist.".replace("%%FILE%%",
					fileGBL.getName() + "', '" + fileEHX2.getName() + "' or '" + fileEBIN.getName()),
					false);
			return false;
		}

		// Every image present must be at least 1024 bytes, even one that would not be chosen for
		// this update.
		if (fileGBL.exists() && fileGBL.length() < MINIMUM_FW_SIZE) {
			throwError("File '%%FILE%%' appears to be corrupt, its size is too small. Please, contact support.".replace("%%FILE%%", fileGBL.getName()),
					false);
			return false;
		} else if (fileEHX2.exists() && fileEHX2.length() < MINIMUM_FW_SIZE) {
			throwError("File '%%FILE%%' appears to be corrupt, its size is too small. Please, contact support.".replace("%%FILE%%", fileEHX2.getName()),
					false);
			return false;
		} else if (fileEBIN.exists() && fileEBIN.length() < MINIMUM_FW_SIZE) {
			throwError("File '%%FILE%%' appears to be corrupt, its size is too small. Please, contact support.".replace("%%FILE%%", fileEBIN.getName()),
					false);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Gets the Region lock from a firmware, either from its region attribute
	 * or from the second digit of its version.
	 * 
	 * @param firmware the firmware which has to be checked.
	 * @return the region lock of the firmware.
	 */
	public XBeeRegion getRegionLock(XBeeFirmware firmware) {
		int region = XBeeRegion.UNKNOWN.getID();
		
		try {
			// A numeric region attribute wins; anything unparsable falls back to the firmware
			// version.
			region = Integer.parseInt(firmware.getRegion());
		} catch (NumberFormatException e) {}
		
		if (region != XBeeRegion.UNKNOWN.getID())
			return XBeeRegion.get(region);
		
		// If the firmware does not define a region,
		// compute it from the firmware version
		String auxVersion = firmware.getFirmwareVersion();
		
		// Only 4-character versions carry a region, in their second character; for example, "1234"
		// gives region 2. A non-digit there leaves UNKNOWN.
		if (auxVersion.length() != 4)
			return XBeeRegion.ALL;
		
		try {
			region = Integer.parseInt(auxVersion.substring(1, 2));
		} catch (NumberFormatException e) {}
		
		return XBeeRegion.get(region);
	}

	/**
	 * Returns whether the modem firmware update is required or not.
	 * 
	 * @return true if the modem firmware update is required, false otherwise.
	 */
	public boolean isModemUpdateRequired() {
		return modemUpdateRequired;
	}

	/**
	 * Returns whether if the update operation has been stopped or not.
	 * 
	 * @return true if the update operation has been stopped, false otherwise.
	 */
	public boolean isStopped() {
		return stopped;
	}
	
	@Override
	public boolean isBootloaderUpdateRequired() {
		beginMonitorSubTask("Checking for bootloader updates.", true);
		
		byte[] bootloaderVersion = xbeeFirmware.getBootloaderVersionBytes();
		byte[] currentBootloaderVersion = getDeviceBootloaderVersion();
		
		// Stored for the destructive-update warning in updateLocalFirmware.
		deviceBootloaderVersion = currentBootloaderVersion;
		
		// A missing version on either side means no bootloader update. Only a comparison result of
		// 2 requests one.
		if (bootloaderVersion != null && currentBootloaderVersion != null) {
			if (compareBootloaderVersions(currentBootloaderVersion, bootloaderVersion) == 2)
				return true;
		}
		
		return false;
	}
	
	private byte[] getDeviceBootloaderVersion() {
		Pattern pattern = null;
		Matcher matcher = null;
		
		byte[] currentBootloaderVersion = new byte[3];
		
		// Without a device object the version is read from the Gecko banner, one hex digit per
		// part.
		if (xbeeDevice == null) {
			String responseBootlader = getGeckoSignature();
			
			pattern = Pattern.compile(PATTERN_GECKO_BOOTLOADER, Pattern.DOTALL);
			matcher = pattern.matcher(responseBootlader);
			if (!matcher.matches())
				return null;

			String[] version = matcher.group(1).split("\\.");
			
			if (version.length != 3)
				return null;

			currentBootloaderVersion[0] = (byte) Character.getNumericValue((version[0].charAt(0)));
			currentBootloaderVersion[1] = (byte) Character.getNumericValue((version[1].charAt(0)));
			currentBootloaderVersion[2] = (byte) Character.getNumericValue((version[2].charAt(0)));
		} else {
			ATCommandResponse response;
			
			try {
				response = XBeeConfiguration.sendATCommand(xbeeDevice, new ATCommand(AT_COMMAND_BOOTLOADER_VERSION), listener);
				if (response != null && response.getResponseStatus() == ATCommandStatus.OK
						&& response.getResponse() != null && response.getResponse().length >= 2) {
					// Two raw bytes hold three nibbles; for example, 0x01 0x71 gives 1.7.1. Three
					// bytes are ASCII digits, so "171" gives the same version. A failed or
					// other-length answer yields 0.0.0; only an exception yields null.
					if (response.getResponse().length == 2) {
						currentBootloaderVersion[0] = (byte) (response.getResponse()[0] & 0x0f);
						currentBootloaderVersion[1] = (byte) ((response.getResponse()[1] & 0xff) >> 4);
						currentBootloaderVersion[2] = (byte) (response.getResponse()[1] & 0x0f);
					}
					else if (response.getResponse().length == 3) {
						currentBootloaderVersion[0] = (byte) (Character.getNumericValue(response.getResponse()[0]));
						currentBootloaderVersion[1] = (byte) (Character.getNumericValue(response.getResponse()[1]));
						currentBootloaderVersion[2] = (byte) (Character.getNumericValue(response.getResponse()[2]));
					}
				}
			} catch (Exception e) {
				return null;
			}
		}
		
		return currentBootloaderVersion;
	}
	
	private String getGeckoSignature() {
		String responseBootlader = "";
		int oldTimeout = xbeeSerialPort.getReadTimeout();
		int oldBaudRate = xbeeSerialPort.getPortParameters().baudrate;
		
		try {
			byte[] readData = new byte[256];
			int bytesRead = 0;
			
			// Switches to 115200 only while reading. The finally block restores both the baud rate
			// and the read timeout.
			if (oldBaudRate != Baudrate.BD_115200.getValue())
				changeBaudRate(Baudrate.BD_115200.getValue());

			xbeeSerialPort.setReadTimeout(500);
			
			xbeeSerialPort.writeData(CHAR_CARRIER_RETURN.getBytes());
			
			long endTime = System.currentTimeMillis() + 5000;
			
			// Collects the banner until 500 ms pass without data or 5 s in total.
			bytesRead = xbeeSerialPort.readData(readData, 1);
			
			while(bytesRead > 0 && System.currentTimeMillis() < endTime){
				responseBootlader += new String(new byte[]{readData[0]});
				bytesRead = xbeeSerialPort.readData(readData, 1);
			}
		} catch (IOException | XBeeException e) {
		} finally {
			xbeeSerialPort.setReadTimeout(oldTimeout);
			
			if (oldBaudRate != Baudrate.BD_115200.getValue()) {
				try {
					changeBaudRate(oldBaudRate);
				} catch (XBeeException e) {
				}
			}
		}
		
		return responseBootlader;
	}

	private boolean checkGeckoCompatibility() {
		String responseBootlader = getGeckoSignature();
		//Check compatibility
		Pattern pattern = Pattern.compile(PATTERN_GECKO_BOOTLOADER_COMPATIBILITY_TYPE, Pattern.DOTALL);
		Matcher matcher = pattern.matcher(responseBootlader);
		// No Gecko banner means an Ember or older bootloader, which is not checked further.
		if (!matcher.matches())
			return true;//Ember boot or old bootloader
		
		String type = matcher.group(2);
		// A "C" bootloader is only for cellular firmware. "RF" or no suffix is only for
		// non-cellular firmware.
		if (type.equals(BOOTLOADER_TYPE_CELL) && !isCellular ||
				(type.equals(BOOTLOADER_TYPE_RF) || type.isEmpty()) && isCellular) {
			return false;
		}
			
		//Check compatibility 2
		pattern = Pattern.compile(PATTERN_GECKO_BOOTLOADER_COMPATIBILITY_FULL, Pattern.DOTALL);
		matcher = pattern.matcher(responseBootlader);
		if (!matcher.matches())
			return true;//Ember boot or old bootloader
		
		String hwPart = matcher.group(1);
		String cnPart = matcher.group(2);
		
		int hardwareVersion = 0x00;
		int hardwareVersionFirmwarePart = 0x00;
		
		try {
			hardwareVersionFirmwarePart = Integer.parseInt(xbeeFirmware.getHardwareVersion().toLowerCase().replace("0x", ""), 16);
			// The first two hex digits inside the parentheses are the hardware version. For
			// example, "(1F03-02)" gives hardware 0x1F and compatibility 2. A parse failure leaves
			// 0 on that side.
			hardwareVersion = Integer.parseInt(hwPart.substring(0,2), 16);
		} catch(NumberFormatException e) {
		}
		
		if( hardwareVersion != hardwareVersionFirmwarePart ) {
			throwError(String.format("Bootloader Hardware version (%s) is different from the firmware hardware version (%s)", hardwareVersion, hardwareVersionFirmwarePart), false);
			return false;
		}
		
		int compatNumber = 0;
		int compatNumberFirmware = 0;
		
		try {
			compatNumberFirmware = Integer.parseInt(xbeeFirmware.getCompatibilityNumber(), 16);
			compatNumber = Integer.parseInt(cnPart, 16);
		}catch(NumberFormatException e) {
		}
		
		// The bootloader's compatibility number must not exceed the firmware's. A firmware value
		// that is not hex counts as 0.
		if( compatNumber > compatNumberFirmware ) {
			throwError(String.format("Bootloader Hardware compatibility number (%s) is greater than the firmware (%s)",
					compatNumber, compatNumberFirmware), false);
			return false;
		}
		
		return true;
	}
	
	private boolean connectDeviceWithRetries() {
		// Up to 10 attempts 1 s apart, each reporting its error. "SerOpenPort failed" stops at
		// once.
		int retries = 10;
		
		while (retries > 0) {
			try {
				XBeeAddon.getXBeeConnectionsManager().connectDevice(xbeeDevice, getUpdateFirmwareProcessId(xbeeDevice));
				return true;
			} catch (XBeeException e) {
				throwError("Error opening the serial connection. > " + e.getMessage(), false);
				
				if (e.getMessage().contains("SerOpenPort failed"))
					return false;
				
				retries--;
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {}
			}
		}
		
		return false;
	}

	@Override
	public long getWaitForResetTimeout() {
		// The same timeout in seconds. -1 gives 3; for example, 45000 ms gives 45.
		return this.xbeeFirmware.getUpdateTimeout() == -1 ? 3 : this.xbeeFirmware.getUpdateTimeout() / 1000;
	}

	@Override
	public long getWaitForAppLaunchTimeout() {
		return 3;
	}
}
