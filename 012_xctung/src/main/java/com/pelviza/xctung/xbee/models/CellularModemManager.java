package com.pelviza.xctung.xbee.models;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.CellularAssociationIndication;
import com.pelviza.xbee.models.CellularFWUpdateStatus;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.cellular.CellularFWUpdatePacket;
import com.pelviza.xbee.packet.cellular.CellularFWUpdateResponsePacket;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.ftp.listeners.IFTPProgressListener;
import com.pelviza.xctung.ftp.utils.FTPUtils;
import com.pelviza.xctung.firmware.utils.FileUtils;
import com.pelviza.xctung.ftp.utils.ZipUtils;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.exceptions.FirmwareUpdateException;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.listeners.IPreferencesListener;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xctung.xbee.operations.usb.AbstractUsbUpdater;
import com.pelviza.xctung.xbee.operations.usb.TelitTfiUsbUpdater;
import com.pelviza.xctung.xbee.operations.usb.TelitUsbUpdater;
import com.pelviza.xctung.xbee.operations.usb.ThalesUsbUpdater;
import com.pelviza.xctung.xbee.operations.usb.UbloxUsbUpdater;
import com.pelviza.xctung.xbee.utils.VersionUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.core.runtime.Platform;

@SuppressWarnings("restriction")
public class CellularModemManager {

	// Constants.
	public static final String MIN_VERSION_CAT1_LTE = "1009";
	private static final String AT_COMMAND_MODEM_VERSION = "MV";
	private static final String AT_COMMAND_ASSOCIATION_INDICATION = "AI";
	public static final String AT_COMMAND_AIRPLANE_MODE = "AM";
	private static final String AT_COMMAND_API_ENABLE = "AP";
	public static final String AT_COMMAND_DIRECT_USB = "P1";
	public static final String AT_COMMAND_DEVICE_OPTIONS = "DO";
	private static final String AT_COMMAND_FORCE_RESET = "FR";

	public static final String DIRECT_USB_MODE_DISABLED = "0";
	public static final String DIRECT_USB_MODE_ENABLED = "7";
	public static final String AIRPLANE_MODE_DISABLED = "0";
	public static final String AIRPLANE_MODE_ENABLED = "1";
	public static final String DEVICE_OPTIONS_DEFAULT = "1";
	public static final String DEVICE_OPTIONS_USB = "5";
	public static final int DEVICE_OPTIONS_USB_BIT = 2;

	private static final String ERROR_DOWNLOADING_MODEM_FW = "Error downloading cellular modem firmware: %s";
	private static final String ERROR_REMOTE_FILE_NOT_EXIST = "Remote file '%s' does not exist.";
	private static final String ERROR_DECOMPRESSING_FW_FILE = "Error decompressing cellular modem firmware: %s";
	private static final String ERROR_MOVING_FW = "Error moving cellular modem firmware to '%s'";
	private static final String ERROR_RESPONSE_NOT_RECEVIDED = "Timeout waiting for firmware update response for block #%s.";
	private static final String ERROR_INVALID_ANSWER = "Invalid firmware update response status.";
	private static final String ERROR_SEND_BLOCK_EXTENDED = "Error sending firmware block #%s: %s";
	private static final String ERROR_STATUS_ERROR = "Response status error for block #%s: %s";
	private static final String ERROR_CELL_FW_FILE_DOESNT_EXIST = "Firmware file '%s' does not exist.";
	private static final String ERROR_CELL_CANNOT_READ_IS = "Cannot read file input stream.";
	private static final String ERROR_CELL_COULD_NOT_GET_FILE_NAME = "Could not find the cellular modem firmware file.";
	private static final String ERROR_NOT_SUPPORTED_MODE = "Cellular modem firmware update can be only executed if the device is in API or API Escape operating modes.";
	public static final String ERROR_MODEM_USB_BOARD = "Could not communicate with the Cellular modem over USB."
			+ " Please make sure the latest USB drivers are installed and you are using either" 
			+ " a Digi XBIB-CU-TH development board with the switches set to OFF or"
			+ " your own hardware that makes a USB port available to your PC.";
	private static final String TASK_DOWNLOADING_MODEM_FW = "Downloading cellular modem firmware...";
	public static final String TASK_UPDATING_MODEM_FW = "Updating cellular modem firmware...";
	public static final String TASK_UPDATING_MODEM_FW_USB = "Updating cellular modem firmware over USB...";
	private static final String SUBTASK_DOWNLOADING_FW = "Downloading file '%s'.";
	private static final String SUBTASK_UNZIP = "Unzipping cellular modem firmware file.";
	private static final String SUBTASK_INSTALL = "Installing cellular modem firmware in '%s'.";
	public static final String SUBTASK_PROGRAMMING_MODEM = "Programming cellular modem:    %s%%";

	private static final String FTP_PREFIX = "ftp://";
	private static final String HTTP_PREFIX = "http://";
	private static final String HTTPS_PREFIX = "https://";
	public static final String FIRMWARE_PREFIX = "fw_";
	private static final String BOOTLOADER_PREFIX = "bl_";
	public static final String EXTENSION_ZIP = ".zip";
	private static final String EXTENSION_TXT = ".txt";
	private static final String EXTENSION_BIN = ".bin";
	private static final String EXTENSION_FLS = ".fls";
	private static final String EXTENSION_PKG = ".pkg";
	private static final String EXTENSION_DOF = ".dof";
	private static final String EXTENSION_EXE = ".exe";
	private static final String EXTENSION_USF = ".usf";

	private static final File MODEM_FW_TEMP_DIR = new File(System.getProperty("java.io.tmpdir"), "xctung/modem_fw");

	public final static int BLOCK_SIZE = 1024;

	private static double CONNECTION_WORK_WEIGHT = 5;
	private static double DOWNLOAD_WORK_WEIGHT = 95;

	// Variables.
	private XBeeFirmware xbeeFirmware;
	private IOperationProgressListener listener;
	private FirmwareUpdater firmwareUpdater;
	private XBeeDevice xbeeDevice;
	private FtpConnectionManager ftpManager;
	private IFTPProgressListener ftpListener;
	private IPreferencesListener prefsListener;
	private String errorMessage;
	private Object updateLock = new Object();
	private boolean statusPacketReceived = false;
	private CellularFWUpdateStatus updateBlockStatus;
	private boolean stopped = false;
	private boolean forceModemUpdate = false;
	private int statusBlockCount = -1;
	private int expectedBlockIndexCount = -1;
	private String modemVersion;

	private static final int TIMEOUT_WAIT_MODEM = 5000; // (5 seconds).
	private static final int SEND_BLOCK_RETRIES = 2;
	private static final String ARGUMENT_FORCE_MODEM_UPDATE = "-forceModemUpdate";

	// Timeout to check the connection to the device
	private final static int CONN_TIMEOUT = 2 * 1000;
	
	private ModemUpdateProtocol modemUpdateProtocol = ModemUpdateProtocol.USB;
	
	
	private static final String MIN_VERSION_MODEM_UBLOX = "0.0.00.00.05.12";
	private static final String UBLOX_VERSION_SEPARATOR = ",";
	private static final String REGEX_NON_DIGITS = "[^\\d.]";

	/**
	 * The following listener is notified when a {@code CellularFWUpdatePacket}
	 * is received.
	 */
	private XBeePacketReceiveListener cellularFWUpdateReceiveListener = new XBeePacketReceiveListener() {
		@Override
		public void packetReceived(XBeePacket receivedPacket) {
			if (receivedPacket instanceof CellularFWUpdateResponsePacket) {

				// If status packet was already received there is nothing else
				// to do...
				if (statusPacketReceived)
					return;

				updateBlockStatus = ((CellularFWUpdateResponsePacket) receivedPacket).getStatus();
				statusBlockCount = ((CellularFWUpdateResponsePacket) receivedPacket).getPacketID();
				if (expectedBlockIndexCount != -1) {
					if (statusBlockCount != expectedBlockIndexCount)
						return;
					statusPacketReceived = true;
				} else {
					statusPacketReceived = true;
				}
				xbeeDevice.removePacketReceiveListener(this);
				synchronized (updateLock) {
					updateLock.notify();
				}
			}
		}
	};

	/**
	 * Constructor.
	 * 
	 * @param xbeeFirmware
	 *            The XBee firmware definition.
	 * @param xbeeDevice
	 *            The XBee device.
	 * @param firmwareUpdater
	 *            The firmware updater instance.
	 * @param listener
	 *            operation progress listener
	 */
	public CellularModemManager(XBeeFirmware xbeeFirmware, XBeeDevice xbeeDevice, FirmwareUpdater firmwareUpdater, IOperationProgressListener listener) {
		this(xbeeFirmware, xbeeDevice, firmwareUpdater, listener, false);
	}

	/**
	 * Constructor.
	 * 
	 * @param xbeeFirmware
	 *            The XBee firmware definition.
	 * @param xbeeDevice
	 *            The XBee device.
	 * @param firmwareUpdater
	 *            The firmware updater instance.
	 * @param listener
	 *            operation progress listener
	 * @param forceModemUpdate
	 *            Should force modem upgrade
	 */
	public CellularModemManager(XBeeFirmware xbeeFirmware, XBeeDevice xbeeDevice, FirmwareUpdater firmwareUpdater,
			IOperationProgressListener listener, boolean forceModemUpdate) {
		this.xbeeFirmware = xbeeFirmware;
		this.xbeeDevice = xbeeDevice;
		this.firmwareUpdater = firmwareUpdater;
		this.listener = listener;
		this.forceModemUpdate = forceModemUpdate;
		this.ftpManager = XBeeAddon.getFtpConnectionManager();
		this.prefsListener = XBeeAddon.getPreferencesListener();

		ftpListener = new IFTPProgressListener() {
			
			@Override
			public void worked(int work) {
				if (listener != null)
					listener.worked(work);
				
			}
			
			@Override
			public void subTask(String name) {
				if (listener != null)
					listener.subTask(name);
				
			}
			
			@Override
			public boolean isCanceled() {
				if (listener != null)
					return listener.isCanceled();
				return false;
			}
		};

		ftpManager.addFwConnection(xbeeFirmware);
		if (listener != null)
			ftpManager.setFtpCallback(ftpManager.getFwConnection(xbeeFirmware), ftpListener, DOWNLOAD_WORK_WEIGHT);
	}

	/**
	 * Returns whether the module requires a cellular modem update.
	 * 
	 * @return {@code true} if the device requires a cellular modem firmware
	 *         update, {@code false} otherwise.
	 * @throws FirmwareUpdateException
	 *             if the cellular modem version cannot be read.
	 */
	public boolean requiresModemUpdate() throws FirmwareUpdateException {
		
		if(!supportsModemUpdate(false)) {
			firmwareUpdater.addLogLine("[OK]");
			return false;
		}

		// Verify forced cellular modem update.
		if (forceModemUpdate()) {
			firmwareUpdater.addLogLine("[OK]");
			return true;
		}

		// Check the modem version.
		boolean initializationInfoShown = false;
		CellularAssociationIndication modeModified = null;
		String modemVersion = readModemVersion();

		if (modemVersion.isEmpty() == false) {
			firmwareUpdater.addLogLine("[OK]");
		} else {
			firmwareUpdater.addLogLine("");
			
			// The Cellular modem is not ready, it is initializing.
			// Give it up to 'modemInitTime' to complete the process.
			long endTime = System.currentTimeMillis()
					+ (prefsListener != null ?prefsListener.getModemInitTimePreference() : 60000);
			while (System.currentTimeMillis() < endTime) {
				// Read the Association Indication (AI)
				try {
					int associationIndicationValue = Integer
							.parseInt(
									XBeeConfiguration.readParameter(xbeeDevice,
											AT_COMMAND_ASSOCIATION_INDICATION, listener),
									16);
					CellularAssociationIndication ai = CellularAssociationIndication
							.get(associationIndicationValue);

					if (ai == CellularAssociationIndication.MISSING_CORRUPT) {
						// The cellular modem is missing or corrupted. An update
						// is required.
						firmwareUpdater.addLogLine("        Cellular modem firmware update required (AI=24).");
						return true;
					}

					if (ai == CellularAssociationIndication.AIRPLANE_MODE
							|| ai == CellularAssociationIndication.DIRECT_USB_MODE
							|| ai == CellularAssociationIndication.BYPASS_MODE) {
						// The module may be in disabled mode after a previous
						// update process. Try to enable.
						modeModified = ai;
						if (enableMode(ai, false) == false)
							// The version cannot be read, an update is required.
							return true;
						else
							// Update the end time with the new timeout.
							endTime = System.currentTimeMillis()
									+ (prefsListener != null ? prefsListener.getModemInitTimePreference() : 60000);
					} else {
						if (initializationInfoShown == false) {
							firmwareUpdater.addLogLine("        Waiting for cellular modem initialization...");
							initializationInfoShown = true;
						}

						// Try to read the modem version again.
						modemVersion = readModemVersion();

						if (modemVersion.isEmpty() == false)
							break;
					}
				} catch (Exception e) {
					// Ignore.
				}

				try {
					// Ignore on purpose.
					Thread.sleep(TIMEOUT_WAIT_MODEM);
				} catch (InterruptedException e) {
					// Ignore.
				}
			}

			if (modemVersion.isEmpty()) {
				// Give the modem a last chance to report its version.
				modemVersion = readModemVersion();
				if (modemVersion.isEmpty()) {
					// No version was read.
					firmwareUpdater.addLogLine("        Could not read cellular modem version.");
					throw new FirmwareUpdateException("Could not read cellular modem version.");
				}
			}
			
			if (modeModified != null)
				enableMode(modeModified, true);
		}
		

		firmwareUpdater
				.addLogLine("        " + String.format("Cellular modem firmware version: %s", modemVersion));

		// If the modem version is not the same that the the current firmware
		// version, the cellular modem firmware update is required.
		if (xbeeFirmware.getModemVersion() != null
				&& ((xbeeFirmware.isModemVersionInRegexFormat()
						&& !Pattern.compile(xbeeFirmware.getModemVersion()).matcher(modemVersion).matches())
				|| (!xbeeFirmware.isModemVersionInRegexFormat()
						&& !modemVersion.toLowerCase().contains(xbeeFirmware.getModemVersion().toLowerCase()))
				|| firmwareUpdater.getModemVersionName() != null
						&& !firmwareUpdater.getModemVersionName().equals(modemVersion)))
			return true;

		// No need to update the cellular modem firmware.
		return false;
	}

	/**
	 * Returns whether if selected firmware supports a modem firmware update.
	 * 
	 * @return {@code true} if selected firmware supports a modem firmware
	 *         update, {@code false} otherwise.
	 */
	public boolean supportsModemUpdate() {
		return this.supportsModemUpdate(true);
	}

	public boolean supportsModemUpdate(boolean checkForWindows) {
		return supportsModemUpdate(this.xbeeDevice, this.xbeeFirmware, checkForWindows);
	}

	public static boolean supportsModemUpdate(XBeeDevice xbeeDevice, XBeeFirmware xbeeFirmware) {
		return supportsModemUpdate(xbeeDevice, xbeeFirmware, true);
	}

	public static boolean supportsModemUpdate(XBeeDevice xbeeDevice, XBeeFirmware xbeeFirmware,
			boolean checkForWindows) {
		return supportsUsbUpdate(xbeeFirmware, checkForWindows) ||  supportsPackagedUpdate(xbeeDevice, xbeeFirmware);
	}

	/**
	 * Returns whether if selected firmware supports a modem firmware update via USB.
	 * 
	 * @param xbeeFirmware
	 *            The XBee firmware definition.
	 * 
	 * @return {@code true} if selected firmware supports a modem firmware
	 *         update via USB, {@code false} otherwise.
	 */
	public static boolean supportsUsbUpdate(XBeeFirmware xbeeFirmware) {
		return supportsUsbUpdate(xbeeFirmware, true);
	}

	public static boolean supportsUsbUpdate(XBeeFirmware xbeeFirmware, boolean checkForWindows) {
		if (xbeeFirmware.supportsUsbModemUpdate() && (!checkForWindows || XBeeAddon.isWindows()))
			return true;
		return false;
	}

	/**
	 * Returns whether if selected firmware supports a modem firmware update via
	 * a packaged file.
	 * 
	 * @param xbeeDevice
	 *            The XBee device, may be {@code null}.
	 * @param xbeeFirmware
	 *            The XBee firmware definition.
	 * 
	 * @return {@code true} if selected firmware supports a modem firmware
	 *         update via a packaged file, {@code false} otherwise.
	 */
	private static boolean supportsPackagedUpdate(XBeeDevice xbeeDevice, XBeeFirmware xbeeFirmware) {

		if (xbeeFirmware.supportsPackagedUpdate())
			return true;

		if (xbeeFirmware.getModemVersion() != null
				&& getHardwareVersion(xbeeDevice, xbeeFirmware) == HardwareVersionEnum.CELLULAR_CAT1_LTE_VERIZON) {
			long minVersionLTE = Long.parseLong(MIN_VERSION_CAT1_LTE, 16);
			long selectedVersion = Long.parseLong(xbeeFirmware.getFirmwareVersion(), 16);

			if (xbeeDevice == null && selectedVersion < minVersionLTE)
				return false;
			else if (xbeeDevice == null && selectedVersion >= minVersionLTE)
				return true;

			// This feature is only working for update newer versions than
			// minVersionLTE.

			// Check if the device has the minimum version.
			long deviceVersion = Long.parseLong(xbeeDevice.getFirmwareVersion(), 16);

			boolean isDowngrade = isDowngrade(xbeeDevice, xbeeFirmware);
			if ((isDowngrade && deviceVersion < minVersionLTE) || (!isDowngrade && selectedVersion < minVersionLTE))
				return false;

			return true;
		}
		return false;
	}

	/**
	 * Returns whether if selected firmware supports a modem firmware update via
	 * USB.
	 * 
	 * @return {@code true} if selected firmware supports a modem firmware
	 *         update via USB, {@code false} otherwise.
	 */
	public boolean supportsUsbUpdate() {
		return this.supportsUsbUpdate(this.xbeeFirmware);
	}

	public boolean supportsUsbUpdate(boolean checkForWindows) {
		return this.supportsUsbUpdate(this.xbeeFirmware, checkForWindows);
	}

	/**
	 * Returns whether if selected firmware supports a modem firmware update via
	 * a packaged file.
	 * 
	 * @return {@code true} if selected firmware supports a modem firmware
	 *         update via a packaged file, {@code false} otherwise.
	 */
	public boolean supportsPackagedUpdate() {
		return this.supportsPackagedUpdate(this.xbeeDevice, this.xbeeFirmware);
	}
	
	/**
	 * Returns whether firmware get downgraded or not
	 * 
	 * @return {@code true} if it get downgraded, {@code false} otherwise
	 */
	public boolean isDowngrade() {
		return this.isDowngrade(this.xbeeDevice, this.xbeeFirmware);
	}
	
	
	private static boolean isDowngrade(XBeeDevice device, XBeeFirmware firmware) {
		long deviceVersion = Long.parseLong(device.getFirmwareVersion(), 16);
		long fwVersion = Long.parseLong(firmware.getFirmwareVersion(), 16);
		return fwVersion < deviceVersion ? true : false;
	}

	/**
	 * Returns the cellular modem version if available.
	 * 
	 * @return The cellular modem version, an empty string if a problem
	 *         occurred reading it.
	 */
	public String readModemVersion() {
		modemVersion = "";
		try {
			modemVersion = XBeeConfiguration.readParameter(xbeeDevice, AT_COMMAND_MODEM_VERSION, listener);

			if (xbeeDevice.getMode() == XBeeMode.API || xbeeDevice.getMode() == XBeeMode.API_ESCAPE)
				modemVersion = new String(HexUtils.hexStringToByteArray(modemVersion));
		} catch (Exception e) {
			return "";
		}
		return modemVersion;
	}

	/**
	 * Enables or disables the given mode.
	 * 
	 * @param changedMode
	 *            The mode to change.
	 * @param newValue
	 *            {@code true} to enable the mode, {@code false} to disable
	 *            it.
	 * @return {@code true} if the operation was successful, {@code false} if an
	 *         error occurred.
	 */
	public boolean enableMode(CellularAssociationIndication changedMode, boolean newValue) {
		if (xbeeDevice == null)
			return false;

		ArrayList<ATCommand> atCommands = new ArrayList<ATCommand>();
		switch (changedMode) {
		case AIRPLANE_MODE:
			atCommands.add(new ATCommand(AT_COMMAND_AIRPLANE_MODE, newValue ? AIRPLANE_MODE_ENABLED : AIRPLANE_MODE_DISABLED));
			break;
		case DIRECT_USB_MODE:
			atCommands.add(new ATCommand(AT_COMMAND_DIRECT_USB, newValue ? DIRECT_USB_MODE_ENABLED : DIRECT_USB_MODE_DISABLED));
	
			if (usbDirectWithDOSetting(getHardwareVersion())) {

				String doValue = null;
				try {
					 doValue = XBeeConfiguration.readParameter(xbeeDevice,
							AT_COMMAND_DEVICE_OPTIONS, listener);

					byte deviceOptions = (byte) Integer.parseInt(doValue, 16);
					
					if (newValue)
						deviceOptions |= (1 << DEVICE_OPTIONS_USB_BIT);
					else 
						deviceOptions &= ~(1 << DEVICE_OPTIONS_USB_BIT);
					
					doValue = HexUtils.byteToHexString(deviceOptions);
					
				} catch (Exception e) {
					// Ignore.
				}
				
				atCommands.add(new ATCommand(AT_COMMAND_DEVICE_OPTIONS, doValue == null ? (newValue ? DEVICE_OPTIONS_USB : DEVICE_OPTIONS_DEFAULT) : doValue));
			}

			break;
		case BYPASS_MODE:
			atCommands.add(new ATCommand(AT_COMMAND_API_ENABLE, String.valueOf(newValue ? XBeeMode.BYPASS.getID() : XBeeMode.AT.getID())));
			break;
		default:
			break;
		}

		try {
			for (ATCommand atCommand : atCommands) {
				XBeeConfiguration.setParameter(xbeeDevice, atCommand.getCommand(), atCommand.getParameterString(),
					listener);
			}
			// Write the changes.
			XBeeConfiguration.setParameter(xbeeDevice, "WR", null, listener);
		} catch (Exception e) {
			if (XBeeAddon.isDebugging())
				e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns if the cellular firmware file exists on the local computer.
	 * 
	 * @return {@code true} if the file exists, {@code false} if
	 *         not.
	 */
	public boolean modemFirmwareExists() {
		return getModemFirmwareFiles().isEmpty() == false;
	}

	/**
	 * Returns if the cellular firmware file exists on the server.
	 * 
	 * @return {@code true} if the file exists, {@code false} if
	 *         not.
	 */
	public boolean modemFirmwareExistsOnServer() {

		String address = xbeeFirmware.getModemURL();
		if (address == null || address.startsWith(FTP_PREFIX)) {
			// The file is on the FTP server, let's check it.
			// Try to initialize the connection if necessary.
			if (!ftpManager.isConnectionInitialized(xbeeFirmware)) {
				try {
					ftpManager.initConnection(xbeeFirmware, null);
				} catch (Exception e) {
					if (XBeeAddon.isDebugging())
						e.printStackTrace();
					setErrorMessage(e.getMessage());
					return false;
				}
			}

			String modemFileName = getDownloadFileName();
			if (modemFileName == null)
				return false;
			// Check for file existence on the server.
			return ftpManager.fileExistsInServer(xbeeFirmware, modemFileName, false);
		}
		// Check it on the remote HTTP(S) server.
		else {
			// Use HTTPS when no protocol is given.
			if (!address.startsWith(HTTP_PREFIX) && !address.startsWith(HTTPS_PREFIX))
				address = HTTPS_PREFIX + address;
			if (address.startsWith(HTTPS_PREFIX)) {
				return verifyFileExistsSecure(address);
			}
			else if (address.startsWith(HTTP_PREFIX)) {
				return verifyFileExistsUnsecure(address);
			}
		}
		return false;
	}
	
	public boolean verifyFileExistsSecure(String urlStr) {
		HttpsURLConnection con = null;
		try {
			con = (HttpsURLConnection) new URL(urlStr).openConnection();
			con.setInstanceFollowRedirects(false);
			con.setConnectTimeout(CONN_TIMEOUT);
			con.setReadTimeout(CONN_TIMEOUT);
			con.setRequestMethod("HEAD");
			return (con.getResponseCode() == HttpsURLConnection.HTTP_OK);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (con != null)
				con.disconnect();
		}
		return false;
	}
	
	public boolean verifyFileExistsUnsecure(String urlStr) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(urlStr).openConnection();
			con.setInstanceFollowRedirects(false);
			con.setConnectTimeout(CONN_TIMEOUT);
			con.setReadTimeout(CONN_TIMEOUT);
			con.setRequestMethod("HEAD");
			return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (con != null)
				con.disconnect();
		}
		return false;
	}

	/**
	 * Returns the name of the file to download.
	 * 
	 * @return The file name of the file to download.
	 */
	public String getDownloadFileName() {
		if (xbeeFirmware.getModemURL() != null) {
			return xbeeFirmware.getModemURL().substring(xbeeFirmware.getModemURL().lastIndexOf("/") + 1);
		} else if (xbeeFirmware.isModemVersionInRegexFormat()) { // Modem version in regex format

			// Check if the way of get files from server is by local fileName.
			if (firmwareUpdater != null && firmwareUpdater.getModemVersionName() != null)
				return firmwareUpdater.getModemVersionName();

			String[] modemVersions = XBeeAddon.getAvailableModemVersions(xbeeFirmware, xbeeDevice);
			File definitionDirectory = new File(xbeeFirmware.getDefinitionFileLocation()).getParentFile();
			ArrayList<File> files = FileUtils.listFiles(definitionDirectory, null);
			for (File file : files) {
				if (file.isDirectory() || !file.getParent().equals(definitionDirectory.getPath()))
					continue;
				String name = file.getName();
				// Remove the firmware prefix, if any.
				if (name.startsWith(FIRMWARE_PREFIX)) {
					name = name.substring(FIRMWARE_PREFIX.length());
				}
				// Remove extension
				if (name.lastIndexOf(".") > -1)
					name = name.substring(0, name.lastIndexOf("."));
				for (String validVersion : modemVersions) {
					if (validVersion.equals(name))
						return name;
				}
			}

			for (String validVersion : modemVersions) {
				FTPFile remoteFile = ftpManager.getFileByName(xbeeFirmware, validVersion,
						ftpManager.getRootPath(xbeeFirmware), true);
				if (remoteFile != null)
					return FTPUtils.getNameWithoutExtension(remoteFile.getName());
			}
			return null;
		} else {
			return xbeeFirmware.getModemVersion();
		}
	}

	/**
	 * Returns the XBee module firmware file if available.
	 * 
	 * @return The XBee module firmware file.
	 */
	public File getModemFirmwareFile() {
		return getModemFirmwareFile(this.modemUpdateProtocol);
	}
	
	/**
	 * Returns the XBee module firmware file if available.
	 * 
	 * @return The XBee module firmware file.
	 */
	public File getModemFirmwareFile(ModemUpdateProtocol updateProtocol) {
		File definitionDirectory = new File(xbeeFirmware.getDefinitionFileLocation()).getParentFile();
		String modemNameWithExtension = getModemFirmwareName(updateProtocol);
		if (modemNameWithExtension == null)
			return null;
		File modemFirmwareFile = new File(definitionDirectory, modemNameWithExtension);
		if (!modemFirmwareFile.exists())
			return null;
		return modemFirmwareFile;
	}
	
	
	public List<File> getModemFirmwareFiles(){
		List<File> files = new ArrayList<File>();
		for(ModemUpdateProtocol protocol: ModemUpdateProtocol.values()) {
			File file = getModemFirmwareFile(protocol);
			if (file != null)
				files.add(file);
		}
		return files;
	}

	
	public boolean hasBootloader() {
		return this.getBootloaderFirmwareFiles().isEmpty() == false;
	}
	
	
	/**
	 * Returns the XBee module bootloader file if available.
	 * 
	 * @return The XBee module bootloader file.
	 */
	public File getBootloaderFile() {
		return getBootloaderFile(this.modemUpdateProtocol);
	}
	
	/**
	 * Returns the XBee module bootloader file if available.
	 * 
	 * @return The XBee module bootloader file.
	 */
	public File getBootloaderFile(ModemUpdateProtocol updateProtocol) {
		File definitionDirectory = new File(xbeeFirmware.getDefinitionFileLocation()).getParentFile();
		String bootloaderNameWithExtension = getBootloaderName(updateProtocol);
		if (bootloaderNameWithExtension == null)
			return null;
		File bootloaderFile = new File(definitionDirectory, bootloaderNameWithExtension);
		if (!bootloaderFile.exists())
			return null;
		return bootloaderFile;
	}
	
	
	public List<File> getBootloaderFirmwareFiles(){
		List<File> files = new ArrayList<File>();
		for(ModemUpdateProtocol protocol: ModemUpdateProtocol.values()) {
			File file = getBootloaderFile(protocol);
			if (file != null)
				files.add(file);
		}
		return files;
	}

	/**
	 * Connects to the corresponding FTP server.
	 * 
	 * @return {@code true} if the connection was successful, {@code false}
	 *         otherwise.
	 * @throws SocketTimeoutException
	 *             if a timeout occurs when connecting to the host.
	 * @throws UnknownHostException
	 *             if the host cannot be resolved.
	 * @throws IOException
	 *             if connection does not work properly.
	 */
	@SuppressWarnings("null")
	protected boolean connect() throws UnknownHostException, SocketTimeoutException, IOException {
		// Clear error message.
		clearErrorMessage();

		// Connect to the FTP server.
		String errorMessage = null;
		try {
			String ftpServer = ftpManager.getFTPServer(xbeeFirmware);
			firmwareUpdater.beginMonitorSubTask(
					String.format("Connecting to FTP server '%s:%s'.", ftpServer, ftpManager.getConnectionPort()),
					true);
			errorMessage = ftpManager.connect(xbeeFirmware);
			if (errorMessage != null)
				setErrorMessage(errorMessage);
		} finally {
			firmwareUpdater.monitorWorked((int) CONNECTION_WORK_WEIGHT);
		}
		if (errorMessage != null)
			return false;
		firmwareUpdater.addLogLine(" [OK]");
		return true;
	}

	/**
	 * Downloads the corresponding cellular modem firmware file from the FTP
	 * server and moves the files to the corresponding update folder.
	 * 
	 * <p>
	 * The error message is set if a problem occurred.
	 * 
	 * @return {@code true} if the firmware file was downloaded successfully,
	 *         {@code false} otherwise.
	 */
	public boolean downloadModemFirmware() {
		// Clear temporary folder before starting everything.
		FileUtils.delete(MODEM_FW_TEMP_DIR);

		clearErrorMessage();
		firmwareUpdater.beginMonitorTask(TASK_DOWNLOADING_MODEM_FW, 100, false);

		boolean httpDownload = false;
		
		if (xbeeFirmware.getModemURL() != null && (xbeeFirmware.getModemURL().startsWith(HTTP_PREFIX) || xbeeFirmware.getModemURL().startsWith(HTTPS_PREFIX)))
			httpDownload = true;

		boolean downloadResult = httpDownload ? processHttpDownload() : processFtpDownload();

		// Remove temporary folder.
		FileUtils.delete(MODEM_FW_TEMP_DIR);

		return downloadResult;
	}

	/**
	 * Downloads the files from server
	 * 
	 * @return true if everything was downloaded successfully
	 */
	private boolean processHttpDownload() {
		String address = xbeeFirmware.getModemURL();
		XBeeAddon.debugPrint("Downloading file '" + address + "' in '" + MODEM_FW_TEMP_DIR + "' directory...");
		firmwareUpdater.beginMonitorSubTask(String.format(SUBTASK_DOWNLOADING_FW, address), true);
		InputStream input = null;
		try {
			input = new URL(address).openStream();
			MODEM_FW_TEMP_DIR.mkdirs();
			File localFile = new File(MODEM_FW_TEMP_DIR, address.substring(address.lastIndexOf("/")));
			Files.copy(input, Paths.get(localFile.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);

			firmwareUpdater.addLogLine(" [OK]");

			if (unzipFile(localFile) == false)
				return false;

			return moveFiles();
		} catch (IOException e) {
			if (XBeeAddon.isDebugging())
				e.printStackTrace();
			setErrorMessage(String.format(ERROR_DOWNLOADING_MODEM_FW, e.getMessage()));
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// Nothing to do.
				}
			}
		}
		return false;
	}

	/**
	 * Downloads the files from FTP server
	 * 
	 * @return true if everything was downloaded successfully
	 */
	private boolean processFtpDownload() {
		try {
			// Connect to the FTP server.
			if (connect() == false)
				return false;

			// Read the FTP folder contents.
			ftpManager.readFtpContents(xbeeFirmware);

			// Set the path to download.
			String path = getFilePathToDownload();

			// Download the cellular modem firmware file.
			firmwareUpdater.beginMonitorSubTask(String.format(SUBTASK_DOWNLOADING_FW, path), true);
			File localFile = ftpManager.downloadFile(xbeeFirmware, path);

			firmwareUpdater.monitorWorked((int) (CONNECTION_WORK_WEIGHT + DOWNLOAD_WORK_WEIGHT));
			firmwareUpdater.addLogLine(" [OK]");

			if (unzipFile(localFile) == false)
				return false;

			return moveFiles();
		} catch (IOException e) {
			if (XBeeAddon.isDebugging())
				e.printStackTrace();
			if (e instanceof FileNotFoundException) {
				setErrorMessage(e.getMessage());
				return false;
			}

			if (e instanceof SocketTimeoutException)
				setErrorMessage(String.format(ERROR_DOWNLOADING_MODEM_FW,
						"Timeout while connecting to the server.\nThe following system properties can be used to adjust the connect and read timeouts (in ms):\n   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n   com.pelviza.xctung.fw.readTimeout=<default:60000>\n"));
			else
				setErrorMessage(String.format(ERROR_DOWNLOADING_MODEM_FW, e.getMessage()));
		} finally {
			ftpManager.disconnect(xbeeFirmware);
		}
		return false;
	}

	/**
	 * Returns the path to download.
	 * 
	 * @throws FileNotFoundException
	 *             if the corresponding remote FTP file does not exist.
	 */
	public String getFilePathToDownload() throws FileNotFoundException {
		String contentsFolder = ftpManager.getRootPath(xbeeFirmware);
		String filePathToDownLoad = null;
		String fileName = getDownloadFileName();
		if (fileName == null)
			throw new FileNotFoundException(
					String.format(ERROR_REMOTE_FILE_NOT_EXIST, contentsFolder + "/" + fileName));
		filePathToDownLoad = ftpManager.getPathByName(xbeeFirmware, fileName, contentsFolder, false);
		if (filePathToDownLoad == null)
			throw new FileNotFoundException(
					String.format(ERROR_REMOTE_FILE_NOT_EXIST, contentsFolder + "/" + fileName));
		return filePathToDownLoad;
	}

	/**
	 * Unzip the file
	 * 
	 * @param localFile
	 *            to unzip
	 * @return true if everything was correct, otherwise false.
	 */
	private boolean unzipFile(File localFile) {
		// Unzip the file if is a compressed one.
		if (localFile.getName().toLowerCase().endsWith(EXTENSION_ZIP)) {
			XBeeAddon.debugPrint(
					"Unzipping file '" + localFile.getPath() + "' in '" + MODEM_FW_TEMP_DIR + "' directory...");
			firmwareUpdater.beginMonitorSubTask(SUBTASK_UNZIP, true);
			File outputDir = localFile.getParentFile();
			if (ZipUtils.unZip(localFile, outputDir) == null) {
				setErrorMessage(String.format(ERROR_DECOMPRESSING_FW_FILE, localFile.getAbsolutePath()));
				return false;
			}
			firmwareUpdater.addLogLine(" [OK]");
		}
		return true;
	}

	/**
	 * Move the firmware files to the definition files folder
	 * 
	 * @return true if the files were moved correctly, otherwise false.
	 */
	private boolean moveFiles() {
		ArrayList<File> files = FileUtils.listFiles(MODEM_FW_TEMP_DIR, null);

		// Copy files to the update folder.
		for (File file : files) {
			if (!file.isFile())
				continue;
			// Ignore zip and text files
			int index = file.getName().lastIndexOf('.');
			if (index > -1) {
				String ext = file.getName().substring(index);
				if (ext.equalsIgnoreCase(EXTENSION_ZIP) || ext.equalsIgnoreCase(EXTENSION_TXT))
					continue;
			}

			File definitionFile = new File(xbeeFirmware.getDefinitionFileLocation());
			File newFile = new File(definitionFile.getParentFile(), file.getName());
			newFile.getParentFile().mkdirs();
			XBeeAddon.debugPrint(String.format("Moving file '%s' to '%s'", file.getPath(), newFile.getPath()));
			firmwareUpdater.beginMonitorSubTask(String.format(SUBTASK_INSTALL, newFile.getPath()), true);
			try {
				Files.move(file.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				if (XBeeAddon.isDebugging())
					e.printStackTrace();
				setErrorMessage(String.format(ERROR_MOVING_FW, newFile.getPath()));
				return false;
			}
			firmwareUpdater.addLogLine(" [OK]");
		}
		return true;
	}

	/**
	 * Performs the update process of the modem firmware
	 * 
	 * @return true if everything was correct otherwise false.
	 */
	public boolean updateModem() {
		// Transfer bootloader file if exists
		File bootloaderFile = getBootloaderFile();
		if (bootloaderFile != null) {
			firmwareUpdater.addLogText("- Transferring cellular modem bootloader... ");
			firmwareUpdater.printTransferHeader();
			if (!transferFile(bootloaderFile)) {
				// Something wrong happened
				firmwareUpdater.throwError(getErrorMessage(), false);
				return false;
			}
			// We have to wait until bootloader transfer have been completed.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				// Nothing to do
			}

		}

		File modemFirmwareFile = getModemFirmwareFile();
		if (modemFirmwareFile == null) {
			String message = ERROR_CELL_COULD_NOT_GET_FILE_NAME;
			String fileName = getModemFirmwareName(this.modemUpdateProtocol);
			if (fileName != null) {
				message = String.format("%s (%s).", message.substring(0, message.length() - 1), fileName);
			}
			firmwareUpdater.throwError(message, false);
			return false;
		}

		firmwareUpdater.addLogText("- Transferring cellular modem firmware... ");
		firmwareUpdater.printTransferHeader();
		if (!transferFile(modemFirmwareFile)) {
			// Something wrong happened
			firmwareUpdater.throwError(getErrorMessage(), false);
			return false;
		}
		
		if (modemUpdateProtocol == ModemUpdateProtocol.USB)
			resetModule();
		
		return true;
	}
	
	private boolean transferFile(File file) {
		switch(modemUpdateProtocol) {
		case FOAT:
			return transferFileFoat(file);
		case USB:
			return transferFileUsb(file);
		default:
			return false;
		}
	}


	/**
	 * Transfers the given file to the cellular modem block by block.
	 * 
	 * @param cellularFirmware
	 *            The file to upload.
	 * @return true if the file was transferred successfully to the module,
	 *         otherwise false.
	 */
	private boolean transferFileFoat(File cellularFirmware) {
		clearErrorMessage();

		if (xbeeDevice.getMode() != XBeeMode.API && xbeeDevice.getMode() != XBeeMode.API_ESCAPE) {
			errorMessage = ERROR_NOT_SUPPORTED_MODE;
			return false;
		}

		firmwareUpdater.beginMonitorTask(TASK_UPDATING_MODEM_FW, -1, false);

		int opcode = 0x01; // First data block.
		InputStream fis = null;
		int blockCounter = 0;
		long totalBytesSent = 0;
		long fileSize = cellularFirmware.length();
		int totalBlocks = (int) ((fileSize + BLOCK_SIZE - 1) / BLOCK_SIZE);
		int buffer = 0;
		firmwareUpdater.beginMonitorTask(TASK_UPDATING_MODEM_FW, totalBlocks, false);
		try {
			fis = new BufferedInputStream(new FileInputStream(cellularFirmware));

			while (totalBytesSent < fileSize) {

				if (firmwareUpdater.isStopped())
					return false;
				byte[] data = new byte[BLOCK_SIZE];
				// Init data to 0xff by default. This is needed in case the last
				// buffer is smaller than 1024 bytes, so filling it with 0xff
				// will cause no changes in the flash memory.
				for (int i = 0; i < BLOCK_SIZE; i++)
					data[i] = (byte) 0xff;

				int numBytes = fis.read(data, 0, BLOCK_SIZE);
				totalBytesSent += numBytes;
				if (numBytes < BLOCK_SIZE)
					data = Arrays.copyOf(data, numBytes);

				// Only the first block uses the start opcode.
				if (blockCounter > 0)
					opcode = 0x00;

				int progress = (blockCounter + 1) * 100 / totalBlocks;
				firmwareUpdater.beginMonitorSubTask(String.format(SUBTASK_PROGRAMMING_MODEM, progress), false);

				// Send the data block; its index is sent as a single byte.
				if (sendBlock(blockCounter & 0xFF, opcode, data) == false) {
					// Cancel the file transfer.
					sendBlock(blockCounter & 0xFF, 0x04, new byte[0], 1);
					return false;
				}

				// Increase the progress.
				firmwareUpdater.monitorWorked(1);
				buffer = firmwareUpdater.printTransferProgress(buffer, progress, blockCounter);
				blockCounter++;
			}

			// We are done transferring, verify and commit the firmware.
			if (sendBlock(blockCounter & 0xFF, 0x02, new byte[0]) == false) {
				// Cancel the file transfer.
				sendBlock(blockCounter & 0xFF, 0x04, new byte[0], 1);
				return false;
			}

		} catch (FileNotFoundException e) {
			firmwareUpdater.addLogLine(" [ERROR]");
			setErrorMessage(String.format(ERROR_CELL_FW_FILE_DOESNT_EXIST, cellularFirmware.toString()));
			return false;
		} catch (IOException e) {
			firmwareUpdater.addLogLine(" [ERROR]");
			setErrorMessage(String.format(ERROR_CELL_CANNOT_READ_IS, cellularFirmware.toString()));
			return false;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					// Ignore on purpose.
				}
			}
		}

		firmwareUpdater.addLogLine(" [OK]");
		return true;
	}
	
	private boolean transferFileUsb(File cellularFirmware) {
		clearErrorMessage();
		AbstractUsbUpdater usbUpdater = null;
		
		switch(getHardwareVersion()) {
		case CELLULAR_3_LTE_M_ATT:
			usbUpdater = new UbloxUsbUpdater(this.firmwareUpdater, this);
			break;
		case CELLULAR_3_CAT1_GLOBAL:
		case CELLULAR_3_CAT1_NA:
		case CELLULAR_3_CAT4_GLOBAL:
		case CELLULAR_3_CAT4_NA:
			usbUpdater = new ThalesUsbUpdater(firmwareUpdater, this);
			break;
		case CELLULAR_3_CAT1_LTE_ATT:
		case CELLULAR_3_CAT1_LTE_VERIZON:
			usbUpdater = new TelitUsbUpdater(firmwareUpdater, this);
			break;
		case CELLULAR_3_LTE_M_TELIT:
		case CELLULAR_3_LTE_M_LOW_POWER:
			usbUpdater = new TelitTfiUsbUpdater(firmwareUpdater, this);
			break;
		default:
			break;
		}
		
		if (stopped)
			return false;
		
		if (usbUpdater != null && !usbUpdater.transferFile(cellularFirmware)) {
			this.errorMessage = usbUpdater.getErrorMessage();
			return false;
		}

		firmwareUpdater.addLogLine(" [OK]");
		return true;
	}
	
	/**
	 * Sends the given block and retry a block, if necessary, for a specified
	 * number of retries if an error is detected.
	 * 
	 * @param index
	 *            The index of the block.
	 * @param opcode
	 *            The opcode of the block.
	 * @param data
	 *            The block data.
	 * @return {@code true} if the block was correctly sent, {@code false}
	 *         otherwise.
	 */
	public boolean sendBlock(int index, int opcode, byte[] data) {
		return sendBlock(index, opcode, data, SEND_BLOCK_RETRIES);
	}

	/**
	 * Sends the given block and retry a block if necessary for a certain number
	 * of retries if an error is detected.
	 * 
	 * @param index
	 *            The index of the block.
	 * @param opcode
	 *            The opcode of the block.
	 * @param data
	 *            The block data.
	 * @param retries
	 *            The number of retries to send the block.
	 * @return {@code true} if the block was correctly sent, {@code false}
	 *         otherwise.
	 * @see #sendBlock(int, int, byte[])
	 */
	public boolean sendBlock(int index, int opcode, byte[] data, final int retries) {
		int counter = retries;
		CellularFWUpdateStatus status = null;
		updateBlockStatus = null;
		statusBlockCount = -1;
		statusPacketReceived = false;
		expectedBlockIndexCount = index;
		while (counter > 0 && statusPacketReceived == false) {
			// Create the packet and install the listener.
			CellularFWUpdatePacket updatePacket = new CellularFWUpdatePacket(index, 0, opcode, data);
			xbeeDevice.addPacketReceiveListener(cellularFWUpdateReceiveListener);

			// Send the packet to the XBee module.
			try {
				xbeeDevice.sendXBeePacketAsync(updatePacket);
			} catch (InvalidModeException | XBeeException e) {
				xbeeDevice.removePacketReceiveListener(cellularFWUpdateReceiveListener);
				errorMessage = String.format(ERROR_SEND_BLOCK_EXTENDED, index, e.getMessage());
				return false;
			}
			// Wait for device's response.
			status = getFWUpdateResponse();
			counter--;
		}

		// Check if timeout expired, if so response packet was not received.
		if (statusPacketReceived == false) {
			errorMessage = String.format(ERROR_RESPONSE_NOT_RECEVIDED, index);
			return false;
		}

		if (status == null) {
			errorMessage = ERROR_INVALID_ANSWER;
			return false;
		}

		// Verify the response packet status is correct.
		if (status != CellularFWUpdateStatus.SUCCESS) {
			errorMessage = String.format(ERROR_STATUS_ERROR, index, status.getDescription());
			return false;
		}
		return true;
	}

	/**
	 * Waits until a response is received and returns the corresponding
	 * {@code CellularFWUpdateStatus}.
	 * 
	 * @return The corresponding {@code CellularFWUpdateStatus}, {@code null}
	 *         otherwise.
	 */
	private CellularFWUpdateStatus getFWUpdateResponse() {
		if (statusPacketReceived) {
			xbeeDevice.removePacketReceiveListener(cellularFWUpdateReceiveListener);
			return updateBlockStatus;
		}
		synchronized (updateLock) {
			try {
				if (!statusPacketReceived)
					updateLock.wait(prefsListener != null ? prefsListener.getModemFWUpdateTimeoutPreference() : 120000);
			} catch (InterruptedException e) {
				// Ignore.
			}
		}

		xbeeDevice.removePacketReceiveListener(cellularFWUpdateReceiveListener);
		return updateBlockStatus;
	}

	/**
	 * Sets the error message to the given one.
	 * 
	 * @param errorMessage
	 *            The error message.
	 */
	private void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		if (this.errorMessage != null && this.errorMessage.length() > 0)
			XBeeAddon.debugPrint(this.errorMessage);
	}

	/**
	 * Sets the error message to {@code null}.
	 */
	public void clearErrorMessage() {
		errorMessage = null;
	}

	/**
	 * Returns the error message when managing cellular modem firmware.
	 * 
	 * @return The error message, {@code null} if no error was found.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	
	public String getModemFirmwareName(ModemUpdateProtocol updateProtocol) {
		String fileNameWihExtension = getNameWithExtension(updateProtocol);
		if (fileNameWihExtension == null)
			return null;
		else
			return FIRMWARE_PREFIX + fileNameWihExtension;
	}
	
	
	private String getBootloaderName(ModemUpdateProtocol firmwareUpdateProtocol) {
		String fileNameWihExtension = getNameWithExtension(firmwareUpdateProtocol);
		if (fileNameWihExtension == null)
			return null;
		else
			return BOOTLOADER_PREFIX + fileNameWihExtension;
	}


	private String getNameWithExtension(ModemUpdateProtocol updateProtocol) {
		
		if (xbeeFirmware.getModemVersion() == null ) 
			// Free version, no compatible version required
			return null;
		
		if (xbeeFirmware.getModemURL() != null)
			return xbeeFirmware.getModemURL().substring(xbeeFirmware.getModemURL().lastIndexOf("/") + 1);
		
		String fileName = getDownloadFileName();
		
		if (fileName == null) 
			return null;
		
		HardwareVersionEnum hv = getHardwareVersion();
		
		if (hv == null)
			return null;
		
		switch (hv) {
		// Combine name with the corresponding extension.
		case CELLULAR_CAT1_LTE_VERIZON:
		case CELLULAR_3_CAT1_LTE_ATT:
		case CELLULAR_3_CAT1_LTE_VERIZON:	
			return fileName +  EXTENSION_BIN;
		case CELLULAR_3G:
			return fileName + EXTENSION_FLS;
		case CELLULAR_LTE_ATT:
			return fileName + EXTENSION_PKG;
		case CELLULAR_3_LTE_M_ATT:
			return fileName + (updateProtocol == ModemUpdateProtocol.USB ? EXTENSION_DOF : EXTENSION_BIN);
		case CELLULAR_3_LTE_M_LOW_POWER:
		case CELLULAR_3_LTE_M_TELIT:
			return fileName + (updateProtocol == ModemUpdateProtocol.USB ? EXTENSION_EXE : EXTENSION_BIN);
		case CELLULAR_3_CAT1_GLOBAL:
		case CELLULAR_3_CAT1_NA:
		case CELLULAR_3_CAT4_GLOBAL:
		case CELLULAR_3_CAT4_NA:
			return fileName + EXTENSION_USF;
		default:
			return null;
		}
	}

	/**
	 * Returns whether to force modem firmware update or not. It reads the
	 * 'forceModemUpdate' argument.
	 * 
	 * @return {@code true} if we have to force modem update, {@code false}
	 *         otherwise.
	 */
	private boolean forceModemUpdate() {
		if (forceModemUpdate)
			return true;
		String[] args = Platform.getCommandLineArgs();
		for (int i = 0; i < args.length; i++)
			if (args[i].startsWith(ARGUMENT_FORCE_MODEM_UPDATE))
				return true;
		return false;
	}

	/**
	 * Resets the module.
	 */
	public void resetModule() {
		try {
			XBeeConfiguration.setParameter(xbeeDevice, AT_COMMAND_FORCE_RESET, null, listener);
		} catch (Exception e) {
			// Ignore.
		}
	}

	public HardwareVersionEnum getHardwareVersion() {
		return getHardwareVersion(this.xbeeDevice, this.xbeeFirmware);
	}

	private static HardwareVersionEnum getHardwareVersion(XBeeDevice xbeeDevice, XBeeFirmware xbeeFirmware) {
		HardwareVersionEnum hv;
		
		try {
			if (xbeeDevice != null) {
				hv = HardwareVersionEnum.get(xbeeDevice.getHardwareVersion().getValue());
			} else {
				hv = HardwareVersionEnum.get(Integer.parseInt(xbeeFirmware
					.getHardwareVersion().replace("0x", "").replace("0X", ""), 16));
			}
		} catch (Exception e) {
			hv = HardwareVersionEnum.ABANDONATED;
		}
		return hv;
	}
	
	public void stopUpdate() {
		stopped = true;
	}
	
	public void setUpdateProtocol(ModemUpdateProtocol modemUpdateProtocol) {
		this.modemUpdateProtocol = modemUpdateProtocol;
	}
	
	public ModemUpdateProtocol getUpdateProtocol() {
		return this.modemUpdateProtocol;
	}
	
	public XBeeDevice getXBeeDevice() {
		return this.xbeeDevice;
	}
	
	public static boolean usbDirectWithDOSetting(HardwareVersionEnum hv) {
		if (hv == HardwareVersionEnum.CELLULAR_3_LTE_M_ATT 
				|| hv == HardwareVersionEnum.CELLULAR_3_LTE_M_TELIT
				|| hv == HardwareVersionEnum.CELLULAR_3_CAT1_GLOBAL 
				|| hv == HardwareVersionEnum.CELLULAR_3_CAT1_NA
				|| hv == HardwareVersionEnum.CELLULAR_3_LTE_M_LOW_POWER
				|| hv == HardwareVersionEnum.CELLULAR_3_CAT4_GLOBAL 
				|| hv == HardwareVersionEnum.CELLULAR_3_CAT4_NA)
			return true;
		else
			return false;
	}
	
	public boolean canBeUpdated(String candidateModemVersion) {
		// Check Modem Version
		if (XBeeAddon.isModemVersionCompatible(candidateModemVersion, this.xbeeFirmware, this.xbeeDevice) == false)
			return false;
		
		// If ublox, we have to check some more things
		if (getHardwareVersion(this.xbeeDevice, this.xbeeFirmware) != HardwareVersionEnum.CELLULAR_3_LTE_M_ATT)
			return true;

		long endTime = System.currentTimeMillis()
				+ (prefsListener != null ? prefsListener.getModemInitTimePreference() : 60000);

		while ((modemVersion == null || modemVersion.isEmpty()) && System.currentTimeMillis() < endTime) {
			readModemVersion();
			if (modemVersion == null || modemVersion.isEmpty()) {
				try {
					Thread.sleep(TIMEOUT_WAIT_MODEM);
				} catch (InterruptedException e) {
					// Ignore.
				}
			}
			else
				break;
		}
		
		String[] installedVersions = modemVersion.split(UBLOX_VERSION_SEPARATOR);
		String[] candidateVersions = candidateModemVersion.split(UBLOX_VERSION_SEPARATOR);
		if (installedVersions.length != 2 || candidateVersions.length != 2)
			return true;
		
		String installedVersion00 = installedVersions[0].replaceAll(REGEX_NON_DIGITS, "");
		String candidateVersion00 = candidateVersions[0].replaceAll(REGEX_NON_DIGITS, "");
		
		if (VersionUtils.compareVersions(installedVersion00, MIN_VERSION_MODEM_UBLOX) != 2 &&
				VersionUtils.compareVersions(candidateVersion00, MIN_VERSION_MODEM_UBLOX) == 2)
			return  false;
		
		return true;
	}
	
	public String getModemFileNameToFlash() {
		String modemName = getModemFirmwareName(getUpdateProtocol());
		if (modemName == null)
			return null;
		else {
			// Remove fw_ prefix
			if (modemName.startsWith(CellularModemManager.FIRMWARE_PREFIX))
				modemName = modemName.substring(CellularModemManager.FIRMWARE_PREFIX.length());
			// Remove extension part in the name
			return modemName.substring(0, modemName.lastIndexOf("."));
		}
	}
	
	
    public long getNumTicks(File file) {

        if (file != null && file.exists()) {
        	
        	switch (modemUpdateProtocol) {
        	case USB:
        		switch(getHardwareVersion()) {
            	case CELLULAR_3_CAT1_GLOBAL:
            	case CELLULAR_3_CAT1_NA:
            	case CELLULAR_3_CAT4_GLOBAL:
            	case CELLULAR_3_CAT4_NA:
            		try {
						return ThalesUsbUpdater.getBlocks(file).size();
					} catch (IOException e) {
						e.printStackTrace();
						return 0;
					}
            	default:
        			return file.length() / BLOCK_SIZE + 1;
        		}
        	default:
                return file.length() / BLOCK_SIZE + 1;
        	}
        }

        return 0;
    }
}
