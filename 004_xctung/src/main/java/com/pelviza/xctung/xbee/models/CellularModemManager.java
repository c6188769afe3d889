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
import com.pelviza.xctung.ftp.FTPAddon;
import com.pelviza.xctung.ftp.core.DownloadFwMessages;
import com.pelviza.xctung.ftp.core.FtpCallback;
import com.pelviza.xctung.ftp.core.FtpConnection;
import com.pelviza.xctung.ftp.core.FtpFile;
import com.pelviza.xctung.ftp.listeners.IFTPProgressListener;
import com.pelviza.xctung.firmware.utils.FileUtils;
import com.pelviza.xctung.ftp.utils.ZipUtils;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.exceptions.FirmwareUpdateException;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.listeners.IPreferencesListener;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xctung.xbee.operations.usb.AbstractUsbUpdater;
import com.pelviza.xctung.xbee.operations.usb.TelitUsbUpdater;
import com.pelviza.xctung.xbee.operations.usb.UbloxUsbUpdater;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Platform;

@SuppressWarnings("restriction")
public class CellularModemManager {

	// Constants.
	public final static String MIN_VERSION_CAT1_LTE = "1009";

	private final static String AT_COMMAND_MODEM_VERSION = "MV";
	private final static String AT_COMMAND_ASSOCIATION_INDICATION = "AI";
	private final static String AT_COMMAND_AIRPLANE_MODE = "AM";
	private final static String AT_COMMAND_API_ENABLE = "AP";
	private final static String AT_COMMAND_DIRECT_USB = "P1";
	private final static String AT_COMMAND_DEVICE_OPTIONS = "DO";
	private final static String AT_COMMAND_FORCE_RESET = "FR";

	private final static String DIRECT_USB_MODE_DISABLED = "0";
	private final static String DIRECT_USB_MODE_ENABLED = "7";

	private final static String AIRPLANE_MODE_DISABLED = "0";
	private final static String AIRPLANE_MODE_ENABLED = "1";

	private final static String DEVICE_OPTIONS_DEFAULT = "1";
	private final static String DEVICE_OPTIONS_USB = "5";

	private final static int DEVICE_OPTIONS_USB_BIT = 0x02;

	private final static String ERROR_CONNECTING = "Error while connecting to the server. Ensure that you have Internet connectivity.";
	private final static String ERROR_CONNECTION_TIMEOUT = "Timeout while connecting to the server.\nThe following system properties can be used to adjust the connect and read timeouts (in ms):\n   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n   com.pelviza.xctung.fw.readTimeout=<default:60000>\n";
	private final static String ERROR_LOGGING_IN = "Error while logging in.";
	private final static String ERROR_LOGGING_IN_EXTENDED = "Error while logging in: %s";
	private final static String ERROR_DOWNLOADING_MODEM_FW = "Error downloading cellular modem firmware: %s";
	private final static String ERROR_REMOTE_FILE_NOT_EXIST = "Remote file '%s' does not exist.";
	private final static String ERROR_DECOMPRESSING_FW_FILE = "Error decompressing cellular modem firmware: %s";
	private final static String ERROR_MOVING_FW = "Error moving cellular modem firmware to '%s'";
	private final static String ERROR_RESPONSE_NOT_RECEVIDED = "Timeout waiting for firmware update response for block #%s.";
	private final static String ERROR_INVALID_ANSWER = "Invalid firmware update response status.";
	private final static String ERROR_SEND_BLOCK_EXTENDED = "Error sending firmware block #%s: %s";
	private final static String ERROR_STATUS_ERROR = "Response status error for block #%s: %s";
	private final static String ERROR_CELL_FW_FILE_DOESNT_EXIST = "Firmware file '%s' does not exist.";
	private final static String ERROR_CELL_CANNOT_READ_IS = "Cannot read file input stream.";
	private final static String ERROR_CELL_COULD_NOT_GET_FILE_NAME = "Error getting the file name of the cellular modem firmware file.";

	private final static String ERROR_NOT_SUPPORTED_MODE = "Cellular modem firmware update can be only executed if the device is in API or API Escape operating modes.";
	public final static String ERROR_MODEM_USB_BOARD = "Could not communicate with the Cellular modem over USB. Please make sure you are using either a Digi XBIB-CU-TH development board with the switches set to OFF or your own hardware that makes a USB port available to a PC.";

	// Tasks and subtasks progress messages.
	private static final String TASK_DOWNLOADING_MODEM_FW = "Downloading cellular modem firmware...";
	private static final String TASK_LIST_MODEM_FW = "Listing cellular modem firmware";
	public static final String TASK_UPDATING_MODEM_FW = "Updating cellular modem firmware...";
	public static final String TASK_UPDATING_MODEM_FW_USB = "Updating cellular modem firmware over USB...";
	private final static String SUBTASK_DOWNLOADING_FW = "Downloading file '%s'.";
	private final static String SUBTASK_UNZIP = "Unzipping cellular modem firmware file.";
	private final static String SUBTASK_INSTALL = "Installing cellular modem firmware in '%s'.";
	public static final String SUBTASK_PROGRAMMING_MODEM = "Programming cellular modem:    %s%%";

	// Constants related to files and directories.
	private final static String FTP_PREFIX = "ftp://";
	private final static String HTTP_PREFIX = "http://";
	private final static String HTTPS_PREFIX = "https://";

	private final static String FIRMWARE_PREFIX = "fw_";
	private final static String BOOTLOADER_PREFIX = "bl_";

	private final static String EXTENSION_ZIP = ".zip";
	private final static String EXTENSION_TXT = ".txt";
	private final static String EXTENSION_BIN = ".bin";
	private final static String EXTENSION_FLS = ".fls";
	private final static String EXTENSION_PKG = ".pkg";
	private final static String EXTENSION_DOF = ".dof";

	private final static String FOLDER_FW_FILES = "radio_firmwares";

	private final static File MODEM_FW_TEMP_DIR = new File(System.getProperty("java.io.tmpdir"), "xctung/modem_fw");

	// Misc.
	public final static int BLOCK_SIZE = 1024;

	// Work weights for the different tasks/subtask of the firmware downloaded.
	private static double CONNECTION_WORK_WEIGHT = 5;
	private static double DOWNLOAD_WORK_WEIGHT = 95;

	// Timeouts.
	private final static int TIMEOUT_WAIT_MODEM = 5000;
	private final static int SEND_BLOCK_RETRIES = 2;

	// Arguments.
	private final static String ARGUMENT_FORCE_MODEM_UPDATE = "-forceModemUpdate";

	private final static int CONN_TIMEOUT = 2000;

	// Variables.
	private XBeeFirmware xbeeFirmware;
	private FirmwareUpdater firmwareUpdater;
	private XBeeDevice xbeeDevice;
	private IOperationProgressListener listener;
	private IFTPProgressListener ftpListener;
	private IPreferencesListener prefsListener;
	private boolean statusPacketReceived = false;
	private boolean stopped = false;
	private boolean forceModemUpdate = false;

	private CellularFWUpdateStatus updateBlockStatus;
	private int statusBlockCount = -1;
	private int expectedBlockIndexCount = -1;

	/** The update errorMessage */
	private String errorMessage;

	private FtpConnection ftp;
	private FtpFile root;
	private FtpCallback ftpCallback;

	private Object updateLock = new Object();

	private ModemUpdateProtocol modemUpdateProtocol = ModemUpdateProtocol.USB;

	/**
	 * Cellular FW Update receive listener.
	 * 
	 * Listens for the response of the interaction between the PC and the modem
	 * containing the result of the corresponding firmware block sent.
	 */
	private XBeePacketReceiveListener cellularFWUpdateReceiveListener = new XBeePacketReceiveListener() {

		@Override
		public void packetReceived(XBeePacket xbeePacket) {
			if (xbeePacket instanceof CellularFWUpdateResponsePacket) {
				if (statusPacketReceived)
					return;

				updateBlockStatus = ((CellularFWUpdateResponsePacket) xbeePacket).getStatus();
				statusBlockCount = ((CellularFWUpdateResponsePacket) xbeePacket).getPacketID();
				// Review if expected block index was set and matches the one received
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
	 * Default class constructor.
	 * 
	 * @param xbeeFirmware
	 * @param xbeeDevice
	 * @param firmwareUpdater
	 * @param listener
	 */
	public CellularModemManager(XBeeFirmware xbeeFirmware, XBeeDevice xbeeDevice, FirmwareUpdater firmwareUpdater,
			IOperationProgressListener listener) {
		this(xbeeFirmware, xbeeDevice, firmwareUpdater, listener, false);
	}

	/**
	 * Default class constructor.
	 * @param xbeeFirmware
	 * @param xbeeDevice
	 * @param firmwareUpdater
	 * @param listener
	 * @param forceModemUpdate
	 */
	public CellularModemManager(XBeeFirmware xbeeFirmware, XBeeDevice xbeeDevice, FirmwareUpdater firmwareUpdater, IOperationProgressListener listener, boolean forceModemUpdate) {
		this.xbeeFirmware = xbeeFirmware;
		this.xbeeDevice = xbeeDevice;
		this.firmwareUpdater = firmwareUpdater;
		this.listener = listener;
		this.forceModemUpdate = forceModemUpdate;
		this.prefsListener = XBeeAddon.getPreferencesListener();
		this.ftpListener = new IFTPProgressListener() {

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
	}

	/**
	 * Returns whether the cellular modem requires an update.
	 * 
	 * @return {@code true} if the cellular modem requires an update,
	 *         {@code false} otherwise.
	 * @throws FirmwareUpdateException
	 */
	public boolean requiresModemUpdate() throws FirmwareUpdateException {
		if (!supportsModemUpdate()) {
			firmwareUpdater.addLogLine("[OK]");
			return false;
		}

		if (forceModemUpdate()) {
			firmwareUpdater.addLogLine("[OK]");
			return true;
		}

		String modemVersion = "";
		CellularAssociationIndication disabledMode = null;
		modemVersion = readModemVersion();
		if (modemVersion.isEmpty()) {
			firmwareUpdater.addLogLine("");
			long initTime = System.currentTimeMillis();
			long timeout = prefsListener != null ? prefsListener.getModemInitTimePreference() : 60000;
			boolean printWaitMsg = true;
			while (System.currentTimeMillis() < initTime + timeout) {
				try {
					String aiValue = XBeeConfiguration.readParameter(xbeeDevice, AT_COMMAND_ASSOCIATION_INDICATION, listener);
					CellularAssociationIndication ai = CellularAssociationIndication.get(Integer.parseInt(aiValue, 16));
					if (ai == CellularAssociationIndication.MISSING_CORRUPT) {
						firmwareUpdater.addLogLine("        Cellular modem firmware update required (AI=24).");
						return true;
					} else if (ai == CellularAssociationIndication.AIRPLANE_MODE
							|| ai == CellularAssociationIndication.DIRECT_USB_MODE
							|| ai == CellularAssociationIndication.BYPASS_MODE) {
						// Disable airplane mode, direct USB mode or bypass mode.
						disabledMode = ai;
						if (enableMode(ai, false)) {
							initTime = System.currentTimeMillis();
							timeout = prefsListener != null ? prefsListener.getModemInitTimePreference() : 60000;
						} else
							return true;
					} else {
						if (printWaitMsg) {
							firmwareUpdater.addLogLine("        Waiting for cellular modem initialization...");
							printWaitMsg = false;
						}
						modemVersion = readModemVersion();
						if (!modemVersion.isEmpty())
							break;
					}
				} catch (Exception e) {
					// Keep waiting.
				}

				try {
					Thread.sleep(TIMEOUT_WAIT_MODEM);
				} catch (InterruptedException e) {
					// Do nothing
				}
			}
			if (modemVersion.isEmpty()) {
				modemVersion = readModemVersion();
				if (modemVersion.isEmpty()) {
					firmwareUpdater.addLogLine("        Could not read cellular modem version.");
					throw new FirmwareUpdateException("Could not read cellular modem version.");
				}
			}

			// Restore the mode that was disabled before.
			if (disabledMode != null)
				enableMode(disabledMode, true);
		} else {
			firmwareUpdater.addLogLine("[OK]");
		}
		firmwareUpdater.addLogLine("        " + String.format("Cellular modem firmware version: %s", modemVersion));
		if (xbeeFirmware.getModemVersion() == null ||
				modemVersion.toLowerCase().contains(xbeeFirmware.getModemVersion().toLowerCase()))
			return false;
		return true;
	}

	/**
	 * Returns whether the expected cellular modem firmware supports over-the-air firmware update.
	 * 
	 * @return {@code true} if the expected cellular modem firmware supports over-the-air firmware update, {@code false} otherwise.
	 */
	public boolean supportsModemUpdate() {
		return supportsModemUpdate(xbeeDevice, xbeeFirmware);
	}

	/**
	 * Returns whether the expected cellular modem firmware supports over-the-air firmware update.
	 * 
	 * @param xbeeDevice XBee device to be updated.
	 * @param xbeeFirmware XBee device expected firmware.
	 * 
	 * @return {@code true} if the expected cellular modem firmware supports over-the-air firmware update, {@code false} otherwise.
	 */
	public static boolean supportsModemUpdate(XBeeDevice xbeeDevice, XBeeFirmware xbeeFirmware) {
		if (supportsUsbUpdate(xbeeFirmware) || supportsPackagedUpdate(xbeeDevice, xbeeFirmware))
			return true;
		return false;
	}

	/**
	 * Returns whether the expected cellular modem firmware supports update
	 * using USB.
	 * 
	 * @param xbeeFirmware the expected firmware of the XBee device.
	 * 
	 * @return {@code true} if the expected cellular modem firmware supports USB
	 *         update, {@code false} otherwise.
	 */
	public static boolean supportsUsbUpdate(XBeeFirmware xbeeFirmware) {
		if (xbeeFirmware.supportsUsbModemUpdate() && XBeeAddon.isWindows())
			return true;
		return false;
	}

	private static boolean supportsPackagedUpdate(XBeeDevice xbeeDevice, XBeeFirmware xbeeFirmware) {
		if (xbeeFirmware.supportsPackagedUpdate())
			return true;

		if (xbeeFirmware.getModemVersion() != null) {
			// Support for Cat 1 LTE Verizon devices with 1009 or later firmware version.
			if (getHardwareVersion(xbeeDevice, xbeeFirmware) == HardwareVersionEnum.CELLULAR_CAT1_LTE_VERIZON) {
				long firmwareVersion = Long.parseLong(MIN_VERSION_CAT1_LTE, 16);
				long expectedFirmwareVersion = Long.parseLong(xbeeFirmware.getFirmwareVersion(), 16);
				if (xbeeDevice == null) {
					if (expectedFirmwareVersion >= firmwareVersion)
						return true;
					return false;
				} else {
					long deviceFirmwareVersion = Long.parseLong(xbeeDevice.getFirmwareVersion(), 16);
					boolean isDowngrade = isDowngrade(xbeeDevice, xbeeFirmware);
					if ((isDowngrade && deviceFirmwareVersion < firmwareVersion) ||
							(!isDowngrade && expectedFirmwareVersion < firmwareVersion))
						return false;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns whether the expected cellular modem firmware supports update
	 * using USB.
	 * 
	 * @return {@code true} if the expected cellular modem firmware supports USB
	 *         update, {@code false} otherwise.
	 */
	public boolean supportsUsbUpdate() {
		return supportsUsbUpdate(xbeeFirmware);
	}

	/**
	 * Returns whether the expected firmware is packaged.
	 * 
	 * @return {@code true} if the expected cellular modem firmware is packaged, {@code false} otherwise.
	 */
	public boolean supportsPackagedUpdate() {
		return supportsPackagedUpdate(xbeeDevice, xbeeFirmware);
	}

	/**
	 * Returns whether the firmware is a possible downgrade.
	 * 
	 * @return {@code true} if the operation will cause a possible downgrade, {@code false} otherwise.
	 */
	public boolean isDowngrade() {
		return isDowngrade(xbeeDevice, xbeeFirmware);
	}

	/**
	 * Returns whether the firmware is a possible downgrade.
	 * 
	 * @return {@code true} if the operation will cause a possible downgrade, {@code false} otherwise.
	 */
	private static boolean isDowngrade(XBeeDevice xbeeDevice, XBeeFirmware xbeeFirmware) {
		long deviceFirmwareVersion = Long.parseLong(xbeeDevice.getFirmwareVersion(), 16);
		long expectedFirmwareVersion = Long.parseLong(xbeeFirmware.getFirmwareVersion(), 16);
		return expectedFirmwareVersion < deviceFirmwareVersion;
	}

	/**
	 * Reads the cellular modem version.
	 * 
	 * @return The cellular modem version.
	 */
	private String readModemVersion() {
		String modemVersion = "";
		try {
			modemVersion = XBeeConfiguration.readParameter(xbeeDevice, AT_COMMAND_MODEM_VERSION, listener);
			if (xbeeDevice.getMode() == XBeeMode.API || xbeeDevice.getMode() == XBeeMode.API_ESCAPE) {
				modemVersion = new String(HexUtils.hexStringToByteArray(modemVersion));
			}
		} catch (Exception e) {
			// Return an empty string on any error.
			return "";
		}
		return modemVersion;
	}

	/**
	 * Enables the given mode in the corresponding XBee device.
	 * 
	 * @param mode the mode to be enabled/disabled.
	 * @param enable {@code true} to enable, {@code false} to disable.
	 * 
	 * @return {@code true} if the module was properly initialized, {@code
	 *         false} otherwise.
	 */
	public boolean enableMode(CellularAssociationIndication mode, boolean enable) {
		if (xbeeDevice == null)
			return false;

		ArrayList<ATCommand> commands = new ArrayList<>();
		HardwareVersionEnum hardwareVersion = getHardwareVersion();

		switch (mode) {
		case AIRPLANE_MODE:
			commands.add(new ATCommand(AT_COMMAND_AIRPLANE_MODE, enable ? AIRPLANE_MODE_ENABLED : AIRPLANE_MODE_DISABLED));
			break;
		case DIRECT_USB_MODE:
			commands.add(new ATCommand(AT_COMMAND_DIRECT_USB, enable ? DIRECT_USB_MODE_ENABLED : DIRECT_USB_MODE_DISABLED));
			// DO=0x05 should be enable to program the LTE-M modems over USB with AT&T.
			if (hardwareVersion == HardwareVersionEnum.CELLULAR_3_LTE_M_ATT) {
				String deviceOptions = null;
				try {
					deviceOptions = XBeeConfiguration.readParameter(xbeeDevice, AT_COMMAND_DEVICE_OPTIONS, listener);
					byte doValue = (byte) Integer.parseInt(deviceOptions, 16);

					if (enable)
						doValue |= (1 << DEVICE_OPTIONS_USB_BIT);
					else
						doValue &= ~(1 << DEVICE_OPTIONS_USB_BIT);

					deviceOptions = HexUtils.byteToHexString(doValue);
				} catch (Exception e) {
					// Do nothing. Assume all other bits are keep to its default value.
				}
				commands.add(new ATCommand(AT_COMMAND_DEVICE_OPTIONS,
						deviceOptions == null ? (enable ? DEVICE_OPTIONS_USB : DEVICE_OPTIONS_DEFAULT) : deviceOptions));
			}

			break;
		case BYPASS_MODE:
			commands.add(new ATCommand(AT_COMMAND_API_ENABLE,
					String.valueOf(enable ? XBeeMode.BYPASS.getID() : XBeeMode.AT.getID())));
			break;
		default:
			break;
		}

		try {
			for (ATCommand command : commands) {
				XBeeConfiguration.setParameter(xbeeDevice, command.getCommand(), command.getParameterString(), listener);
			}
			XBeeConfiguration.setParameter(xbeeDevice, "WR", null, listener);
		} catch (Exception e) {
			if (XBeeAddon.isDebugging()) e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Returns whether the cellular modem firmware exists for this platform.
	 * 
	 * @return {@code true} if the firmware can be updated for this platform,
	 *         {@code false} otherwise.
	 */
	public boolean modemFirmwareExists() {
		return !getModemFirmwareFiles().isEmpty();
	}

	/**
	 * Returns whether the cellular modem firmware exists on the server.
	 * @return <code>true</code> if the firmware location exists, <code>false</code>
	 *         otherwise.
	 */
	public boolean modemFirmwareExistsOnServer() {
		String urlString = xbeeFirmware.getModemURL();
		if (urlString == null)
			urlString = getFTPServer() + "/" + getDownloadPath() + "/" +  getDownloadFileName();
		if (!urlString.startsWith(HTTP_PREFIX) && !urlString.startsWith(HTTPS_PREFIX) && !urlString.startsWith(FTP_PREFIX)) {
			urlString = HTTP_PREFIX + urlString;
		}

		HttpURLConnection con = null;
		try {
			URLConnection urlCon = new URL(urlString).openConnection();
			if (!(urlCon instanceof HttpURLConnection)) {
				urlCon.setConnectTimeout(CONN_TIMEOUT);
				urlCon.setReadTimeout(CONN_TIMEOUT);
				urlCon.getInputStream().close();
				return true;
			}
			con = (HttpURLConnection) urlCon;
			con.setInstanceFollowRedirects(false);
			con.setConnectTimeout(CONN_TIMEOUT);
			con.setReadTimeout(CONN_TIMEOUT);
			con.setRequestMethod("HEAD");
			return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
		} catch (IOException e) {
			if (XBeeAddon.isDebugging()) e.printStackTrace();
			return false;
		} finally {
			if (con != null)
				con.disconnect();
		}
	}

	/**
	 * Returns the File object pointing to the cellular modem firmware file.
	 * 
	 * @return The File object containing the modem firmware file, {@code null}
	 *         if the file does not exist or was not found.
	 */
	public File getModemFirmwareFile() {
		return getModemFirmwareFile(modemUpdateProtocol);
	}

	/**
	 * Returns the File object pointing to the cellular modem firmware file for
	 * the given update protocol.
	 * 
	 * @param protocol The protocol to get its corresponding modem firmware file.
	 * 
	 * @return The File object containing the modem firmware file, {@code null}
	 *         if the file does not exist or was not found.
	 */
	public File getModemFirmwareFile(ModemUpdateProtocol protocol) {
		File firmwareFolder = new File(xbeeFirmware.getDefinitionFileLocation()).getParentFile();
		String modemFirmwareName = getModemFirmwareName(protocol);
		if (modemFirmwareName == null)
			return null;
		File ret = new File(firmwareFolder, modemFirmwareName);
		if (!ret.exists())
			return null;
		return ret;
	}

	/**
	 * Returns a List with all modem firmware files for all protocols.
	 * @return The List with all File objects containing existing cellular
	 *         modem firmware files, empty if none was found.
	 */
	public List<File> getModemFirmwareFiles() {
		List<File> ret = new ArrayList<File>();
		for (ModemUpdateProtocol protocol : ModemUpdateProtocol.values()) {
			File file = getModemFirmwareFile(protocol);
			if (file != null)
				ret.add(file);
		}

		return ret;
	}

	/**
	 * Returns whether the bootloader for the process exists.
	 * 
	 * @return {@code true} if a bootloader for the cellular modem exists,
	 *         {@code false} otherwise.
	 */
	public boolean hasBootloader() {
		return !getBootloaderFirmwareFiles().isEmpty();
	}

	/**
	 * Returns the File object pointing to the cellular modem bootloader firmware file.
	 * 
	 * @return The File object containing the modem bootloader firmware file, {@code null}
	 *         if the file does not exist or was not found.
	 */
	public File getBootloaderFile() {
		return getBootloaderFile(modemUpdateProtocol);
	}

	/**
	 * Returns the File object pointing to the cellular modem bootloader
	 * firmware file for the given update protocol.
	 * 
	 * @param protocol The protocol to get its corresponding modem bootloader
	 *                 firmware file.
	 * 
	 * @return The File object containing the modem bootloader firmware file,
	 *         {@code null} if the file does not exist or was not found.
	 */
	public File getBootloaderFile(ModemUpdateProtocol protocol) {
		File firmwareFolder = new File(xbeeFirmware.getDefinitionFileLocation()).getParentFile();
		String modemFirmwareName = getBootloaderName(protocol);
		if (modemFirmwareName == null)
			return null;
		File ret = new File(firmwareFolder, modemFirmwareName);
		if (!ret.exists())
			return null;
		return ret;
	}

	/**
	 * Returns a List with all modem bootloader files for all protocols.
	 * @return The List with all File objects containing existing cellular
	 *         modem bootloader files, empty if none was found.
	 */
	public List<File> getBootloaderFirmwareFiles() {
		List<File> ret = new ArrayList<File>();
		for (ModemUpdateProtocol protocol : ModemUpdateProtocol.values()) {
			File file = getBootloaderFile(protocol);
			if (file != null)
				ret.add(file);
		}

		return ret;
	}

	/**
	 * Returns the cellular modem firmware FTP server.
	 * 
	 * @return The FTP server.
	 */
	private String getFTPServer() {
		String server = DownloadFwMessages.FTP_SERVER;
		if (xbeeFirmware.getModemURL() != null) {
			if (xbeeFirmware.getModemURL().startsWith(FTP_PREFIX))
				server = xbeeFirmware.getModemURL().substring(FTP_PREFIX.length());
			server = trimPathSeparators(server);
			if (server.contains("/"))
				server = server.substring(0, server.indexOf("/"));
		} else {
			if (FTPAddon.getCustomFirmwareFTPServer() != null && FTPAddon.getCustomFirmwareFTPServer().length() > 0)
				server = FTPAddon.getCustomFirmwareFTPServer();
		}
		return server;
	}

	/**
	 * Returns the FTP download path for the cellular modem firmware.
	 * 
	 * @return The FTP download path.
	 */
	private String getDownloadPath() {
		String defaultPath = new File(DownloadFwMessages.DIR_PATH_TO_DOWNLOAD, DownloadFwMessages.DIR_NAME_CELL_MODEM).getPath().replace("\\", "/");
		String path;
		// If it comes from the definition file, use that value.
		if (xbeeFirmware.getModemURL() != null) {
			String server = getFTPServer();
			// Check the default path and the path indicated in the def file.
			String url = xbeeFirmware.getModemURL().replace("\\", "/");
			path = url.substring(url.indexOf(server) + server.length());
			if (path.contains("/"))
				path = path.substring(0, path.lastIndexOf("/"));
			// Trim "/" symbols at the beginning or at the end.
			path = trimPathSeparators(path);
		} else {
			String xctuFirmwarePath = getXCTUFirmwarePath();
			// Construct path from firmware definition file.
			path = xbeeFirmware.getDefinitionFileLocation().replace("\\", "/").substring(xctuFirmwarePath.length());
			if (path.contains("/"))
				path = path.substring(0, path.lastIndexOf("/"));
			// Trim "/" symbols at the beginning or at the end.
			path = trimPathSeparators(path);
			path = defaultPath + "/" + path;
		}
		return path;
	}

	/**
	 * Returns the cellular modem firmware file name.
	 * 
	 * @return The firmware file name.
	 */
	private String getDownloadFileName() {
		String name;
		// Use the name from the modem URL if available.
		if (xbeeFirmware.getModemURL() != null) {
			name = xbeeFirmware.getModemURL().substring(
					xbeeFirmware.getModemURL().lastIndexOf("/") + 1);
		} else {
			name = xbeeFirmware.getModemVersion() + EXTENSION_ZIP;
		}
		return name;
	}

	/**
	 * Returns the firmware path within the XCTU.
	 * 
	 * @return The local path to the firmware repository.
	 */
	private String getXCTUFirmwarePath() {
		String xctuFirmwarePath = xbeeFirmware.getDefinitionFileLocation().replace("\\", "/");
		xctuFirmwarePath = xctuFirmwarePath.substring(0,
				xctuFirmwarePath.indexOf(FOLDER_FW_FILES)
				+ FOLDER_FW_FILES.length());
		return xctuFirmwarePath;
	}

	/**
	 * Connects to the FTP server and logs in at the server.
	 * 
	 * @return {@code true} if the connection and login were successful,
	 *         {@code false} otherwise.
	 * @throws IOException if an i/o error occurs during the method execution.
	 * @throws SocketTimeoutException if the connection cannot be stablish
	 *                                within the read timeout time.
	 * @throws UnknownHostException if the host does not exist.
	 */
	protected boolean connect() throws UnknownHostException, SocketTimeoutException, IOException {
		try {
			int port = 21;
			try {
				port = Integer.parseInt(DownloadFwMessages.FTP_PORT);
			} catch (NumberFormatException e) {
				// Do nothing.
			}

			String server = getFTPServer();
			if (FTPAddon.getCustomFirmwareFTPServer() != null && FTPAddon.getCustomFirmwareFTPServer().length() > 0)
				server = FTPAddon.getCustomFirmwareFTPServer();

			XBeeAddon.debugPrint(String.format("Connecting to FTP server '%s:%s'", server, port));
			firmwareUpdater.beginMonitorSubTask(String.format("Connecting to FTP server '%s:%s'.", server, port), true);
			if (!ftp.connect(server, port, FTPAddon.getFTPFwConnectionTimeout(), FTPAddon.getFTPFwReadTimeout())) {
				String reply = ftp.getLastFullServerReply();
				if (reply != null && reply.equals("Connection timeout")) {
					setErrorMessage(ERROR_CONNECTION_TIMEOUT);
					return false;
				}
				setErrorMessage(ERROR_CONNECTING);
				return false;
			}

			if (!ftp.login(DownloadFwMessages.FTP_LOGIN, DownloadFwMessages.FTP_PASSWORD)) {
				String reply = ftp.getLastFullServerReply();
				if (reply == null || reply.length() == 0)
					setErrorMessage(ERROR_LOGGING_IN);
				else
					setErrorMessage(String.format(ERROR_LOGGING_IN_EXTENDED, reply));
				return false;
			}

		} finally {
			firmwareUpdater.monitorWorked((int)CONNECTION_WORK_WEIGHT);
		}
		firmwareUpdater.addLogLine(" [OK]");
		return true;
	}

	/**
	 * Downloads the cellular modem firmware.
	 * 
	 * NOTE: Even if the download fails, this method deletes the contents of the
	 * temp folder.
	 * 
	 * @return {@code true} if the firmware is successfully downloaded, {@code false}
	 *         otherwise.
	 */
	public boolean downloadModemFirmware() {
		// First, make sure that the temp directory is empty.
		FileUtils.delete(MODEM_FW_TEMP_DIR);

		clearErrorMessage();

		boolean ret = false;

		firmwareUpdater.beginMonitorTask(TASK_DOWNLOADING_MODEM_FW, 100, false);

		if (xbeeFirmware.getModemURL() != null && (
				xbeeFirmware.getModemURL().startsWith(HTTP_PREFIX) || xbeeFirmware.getModemURL().startsWith(HTTPS_PREFIX))) {
			// Process HTTP(S) download.
			ret = processHttpDownload();
		} else {
			// Process FTP download.
			ret = processFtpDownload();
		}
		FileUtils.delete(MODEM_FW_TEMP_DIR);
		return ret;
	}

	/**
	 * Downloads the modem firmware through HTTP(S) protocol.
	 * @return {@code true} if the firmware is successfully downloaded, {@code false}
	 *         otherwise.
	 */
	private boolean processHttpDownload() {
		String urlString = xbeeFirmware.getModemURL();
		XBeeAddon.debugPrint("Downloading file '" + urlString + "' in '" + MODEM_FW_TEMP_DIR + "' directory...");
		firmwareUpdater.beginMonitorSubTask(String.format(SUBTASK_DOWNLOADING_FW, urlString), true);

		InputStream in = null;
		try {
			URL url = new URL(urlString);
			in = url.openStream();

			MODEM_FW_TEMP_DIR.mkdirs();
			File out_file = new File(MODEM_FW_TEMP_DIR, urlString.substring(urlString.lastIndexOf("/")));
			Files.copy(in, Paths.get(out_file.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);

			firmwareUpdater.addLogLine(" [OK]");
			if (!unzipFile(out_file))
				return false;
			if (moveFiles())
				return true;
		} catch (IOException e) {
			if (XBeeAddon.isDebugging()) e.printStackTrace();
			setErrorMessage(String.format(ERROR_DOWNLOADING_MODEM_FW, e.getMessage()));
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {}
			}
		}
		return false;
	}

	/**
	 * Downloads the modem firmware through FTP protocol.
	 * @return {@code true} if the firmware is successfully downloaded, {@code false} otherwise.
	 */
	private boolean processFtpDownload() {
		ftp = new FtpConnection();
		ftpCallback = new FtpCallback(ftpListener, DOWNLOAD_WORK_WEIGHT, TASK_LIST_MODEM_FW, ftp);
		ftp.setUpdateCallBack(ftpCallback);
		root = new FtpFile(getDownloadPath());

		try {
			// Connect to the FTP server.
			if (!connect())
				return false;

			// Get the file list.
			ftp.getFileList(root, true);

			// Download the cellular modem firmware file.
			if (!downloadFile())
				return false;

			// Move files to firmware folder.
			if (moveFiles())
				return true;

		} catch (UnknownHostException e) {
			if (XBeeAddon.isDebugging()) e.printStackTrace();
			setErrorMessage(String.format(ERROR_DOWNLOADING_MODEM_FW, e.getMessage()));
		} catch (SocketTimeoutException e) {
			if (XBeeAddon.isDebugging()) e.printStackTrace();
			setErrorMessage(String.format(ERROR_DOWNLOADING_MODEM_FW, ERROR_CONNECTION_TIMEOUT));
		} catch (IOException e) {
			if (XBeeAddon.isDebugging()) e.printStackTrace();
			setErrorMessage(String.format(ERROR_DOWNLOADING_MODEM_FW, e.getMessage()));
		} finally {
			// Close the connection.
			ftp.disconnect();

		}
		return false;
	}

	/**
	 * Downloads the modem firmware file.
	 * 
	 * @return {@code true} when the file is downloaded correctly, {@code false}
	 *         otherwise.
	 * @throws IOException
	 */
	private boolean downloadFile() throws IOException {
		String downloadFileName = getDownloadFileName();

		XBeeAddon.debugPrint("Downloading file '" + root.getPath() + "/" + downloadFileName + "' in '" + MODEM_FW_TEMP_DIR + "' directory...");
		firmwareUpdater.beginMonitorSubTask(String.format(SUBTASK_DOWNLOADING_FW, root.getPath() + "/" + downloadFileName), true);

		FtpFile child = new FtpFile(root, ftp.getFileDetails(root.getPath(), downloadFileName));

		File downloadedFile = null;
		if (child.getName() == null) {
			setErrorMessage(String.format(ERROR_REMOTE_FILE_NOT_EXIST, root.getPath() + "/" + downloadFileName));
			return false;
		}
		ftpCallback.setTotalSize(child.length());
		File destFile = new File(MODEM_FW_TEMP_DIR.getAbsolutePath(), downloadFileName);
		downloadedFile = ftp.downloadFile(child, destFile.getPath());

		firmwareUpdater.monitorWorked((int)(CONNECTION_WORK_WEIGHT
				+ DOWNLOAD_WORK_WEIGHT));

		firmwareUpdater.addLogLine(" [OK]");

		return unzipFile(downloadedFile);
	}

	/**
	 * Decompresses the file passed by parameter.
	 * 
	 * @param file The file object to unzip.
	 * 
	 * @return {@code true} if the file is unzipped correctly,
	 *         {@code false} otherwise.
	 */
	private boolean unzipFile(File file) {
		// Check if the file is in zip format, decompress it if it is.
		if (file.getName().toLowerCase().endsWith(EXTENSION_ZIP)) {
			XBeeAddon.debugPrint("Unzipping file '" + file.getPath() + "' in '" + MODEM_FW_TEMP_DIR + "' directory...");
			firmwareUpdater.beginMonitorSubTask(SUBTASK_UNZIP, true);
			File zipFolder = file.getParentFile();
			if (ZipUtils.unZip(file, zipFolder) == null) {
				setErrorMessage(String.format(ERROR_DECOMPRESSING_FW_FILE, file.getAbsolutePath()));
				return false;
			}
			firmwareUpdater.addLogLine(" [OK]");
		}
		return true;
	}

	/**
	 * Moves files to the firmware folder.
	 * 
	 * @return {@code true} when the file is moved correctly, {@code false}
	 *         otherwise.
	 */
	private boolean moveFiles() {
		File[] fileList = FileUtils.listFiles(MODEM_FW_TEMP_DIR, null);
		for (File fileTemp : fileList) {
			if (!fileTemp.isFile())
				continue;

			// Skip .ZIP and .TXT files.
			int extensionIndex = fileTemp.getName().lastIndexOf('.');
			if (extensionIndex > -1) {
				String extension = fileTemp.getName().substring(extensionIndex);
				if (extension.equalsIgnoreCase(EXTENSION_ZIP) || extension.equalsIgnoreCase(EXTENSION_TXT))
					continue;
			}

			File fileDestTemp = new File(
					(new File(xbeeFirmware.getDefinitionFileLocation())).getParentFile(),
					fileTemp.getName());
			// Create the destination folder in case it does not exists.
			fileDestTemp.getParentFile().mkdirs();

			XBeeAddon.debugPrint(String.format("Moving file '%s' to '%s'", fileTemp.getPath(), fileDestTemp.getPath()));
			firmwareUpdater.beginMonitorSubTask(String.format(SUBTASK_INSTALL, fileDestTemp.getPath()), true);

			try {
				Files.move(fileTemp.toPath(), fileDestTemp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				if (XBeeAddon.isDebugging()) e.printStackTrace();
				setErrorMessage(String.format(ERROR_MOVING_FW, fileDestTemp.getPath()));
				return false;
			}

			firmwareUpdater.addLogLine(" [OK]");
		}

		return true;
	}

	/**
	 * Removes the path separators at the beginning or at the end of the given
	 * path, if any.
	 * 
	 * @param path The path to remove separators.
	 * 
	 * @return The path without path separators at the beginning or at the end.
	 */
	private String trimPathSeparators(String path) {
		String p = path;
		// Trim "/" symbols at the beginning or at the end.
		if (path.startsWith("/"))
			p = p.substring(1);
		if (p.endsWith("/"))
			p = p.substring(0, p.lastIndexOf("/"));
		return p;
	}

	/**
	 * Updates the cellular modem.
	 * 
	 * @return {@code true} if the modem was properly updated, {@code false}
	 *         otherwise.
	 */
	public boolean updateModem() {
		// Program bootloader.
		File bootloaderFile = getBootloaderFile();
		if (bootloaderFile != null) {
			firmwareUpdater.addLogText("- Transferring cellular modem bootloader... ");
			firmwareUpdater.printTransferHeader();
			if (!transferFile(bootloaderFile)) {
				firmwareUpdater.throwError(getErrorMessage(), false);
				return false;
			}
			// Wait between processes.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {}
		}

		// Program modem.
		File firmwareFile = getModemFirmwareFile();
		if (firmwareFile == null) {
			errorMessage = String.format(ERROR_CELL_COULD_NOT_GET_FILE_NAME);
			return false;
		}
		firmwareUpdater.addLogText("- Transferring cellular modem firmware... ");
		firmwareUpdater.printTransferHeader();
		if (!transferFile(firmwareFile)) {
			firmwareUpdater.throwError(getErrorMessage(), false);
			return false;
		}

		// Reset module for USB protocol.
		if (modemUpdateProtocol == ModemUpdateProtocol.USB) {
			// Send command to reset the module.
			resetModule();
		}

		return true;
	}

	/**
	 * Transfers the given file to the XBee module.
	 * 
	 * @param file Firmware file to transfer to the module.
	 * 
	 * @return {@code true} if the file was transferred successfully,
	 *         {@code false} otherwise.
	 */
	private boolean transferFile(File file) {
		switch (modemUpdateProtocol) {
		case USB:
			return transferFileUsb(file);
		case FOAT:
			return transferFileFoat(file);
		}
		return false;
	}

	/**
	 * Transfers the given file to the XBee module using the FOAT protocol.
	 * 
	 * @param file Firmware file to transfer to the module.
	 * 
	 * @return {@code true} if the file was transferred successfully,
	 *         {@code false} otherwise.
	 */
	private boolean transferFileFoat(File file) {
		clearErrorMessage();

		// This type of update can only work on API and API Escape mode.
		if (xbeeDevice.getMode() != XBeeMode.API && xbeeDevice.getMode() != XBeeMode.API_ESCAPE) {
			errorMessage = ERROR_NOT_SUPPORTED_MODE;
			return false;
		}

		firmwareUpdater.beginMonitorTask(TASK_UPDATING_MODEM_FW, -1, false);

		InputStream bufferedReader = null;
		String startBlock = "Before";
		int remainderBuffer = 0;
		int fileIndex = 0;
		long sizeSentAux = 0;
		long modemFileSize = file.length();
		int numberBlocks = (int) ((modemFileSize + BLOCK_SIZE - 1) / BLOCK_SIZE);
		int lastPercentage = 0;
		int throwPercentageExceptionCount = 0;
		firmwareUpdater.beginMonitorTask(TASK_UPDATING_MODEM_FW, numberBlocks, false);

		try {
			bufferedReader = new BufferedInputStream(new FileInputStream(file));
			while (sizeSentAux < modemFileSize) {
				if (firmwareUpdater.isStopped()) {
					return false;
				}

				byte[] buffer = new byte[BLOCK_SIZE];
				// Clear the firmware block.
				for (int i = 0; i < BLOCK_SIZE; i++)
					buffer[i] = (byte) 0xFF;

				// Fill the firmware block.
				int len = bufferedReader.read(buffer, 0, BLOCK_SIZE);
				sizeSentAux += len;
				if (len < BLOCK_SIZE)
					buffer = Arrays.copyOf(buffer, len);

				if (fileIndex > 0)
					startBlock = "Subsequent";

				int percentage = ((fileIndex + 1) * 100) / (numberBlocks);
				firmwareUpdater.beginMonitorSubTask(String.format(SUBTASK_PROGRAMMING_MODEM, percentage), false);
				// The first block is sent with type 1, the following ones with type 0.
				if (!sendBlock(fileIndex & 0xFF, startBlock.equals("Before") ? 1 : 0, buffer)) {
					sendBlock(fileIndex & 0xFF, 4, new byte[0], 1);
					return false;
				}
				firmwareUpdater.monitorWorked(1);

				lastPercentage = firmwareUpdater.printTransferProgress(lastPercentage, percentage, fileIndex);

				fileIndex++;
			}

			if (!sendBlock(fileIndex & 0xFF, 2, new byte[0])) {
				sendBlock(fileIndex & 0xFF, 4, new byte[0], 1);
				return false;
			}
		} catch (FileNotFoundException e) {
			firmwareUpdater.addLogLine(" [ERROR]");
			setErrorMessage(String.format(ERROR_CELL_FW_FILE_DOESNT_EXIST, file.toString()));
			return false;
		} catch (IOException e) {
			firmwareUpdater.addLogLine(" [ERROR]");
			setErrorMessage(String.format(ERROR_CELL_CANNOT_READ_IS, file.toString()));
			return false;
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					// Just ignore as it closes anyway.
				}
			}
		}

		firmwareUpdater.addLogLine(" [OK]");
		return true;
	}

	/**
	 * Transfers the given file to the XBee module using the USB protocol.
	 * 
	 * @param file Firmware file to transfer to the module.
	 * 
	 * @return {@code true} if the file was transferred successfully,
	 *         {@code false} otherwise.
	 */
	private boolean transferFileUsb(File file) {
		clearErrorMessage();

		AbstractUsbUpdater usbUpdater = null;
		switch (getHardwareVersion()) {
		case CELLULAR_3_CAT1_LTE_ATT:
		case CELLULAR_3_CAT1_LTE_VERIZON:
			usbUpdater = new TelitUsbUpdater(firmwareUpdater, this);
			break;
		case CELLULAR_3_LTE_M_ATT:
			usbUpdater = new UbloxUsbUpdater(firmwareUpdater, this);
			break;
		default:
			break;
		}

		if (stopped)
			return false;

		if (usbUpdater != null && !usbUpdater.transferFile(file)) {
			errorMessage = usbUpdater.getErrorMessage();
			return false;
		}

		firmwareUpdater.addLogLine(" [OK]");
		return true;
	}

	/**
	 * Sends the given block to the XBee module.
	 * 
	 * @param blockIndex The block index.
	 * @param blockType The type of the block.
	 * @param blockData The block data.
	 * 
	 * @return {@code true} if the block was sent correctly, {@code false}
	 *         otherwise.
	 */
	public boolean sendBlock(int blockIndex, int blockType, byte[] blockData) {
		return sendBlock(blockIndex, blockType, blockData, SEND_BLOCK_RETRIES);
	}

	/**
	 * Sends the given block to the XBee module.
	 * 
	 * @param blockIndex The block index.
	 * @param blockType The type of the block.
	 * @param blockData The block data.
	 * @param retries The number of retries to try to send the block.
	 * 
	 * @return {@code true} if the block was sent correctly, {@code false}
	 *         otherwise.
	 */
	public boolean sendBlock(int blockIndex, int blockType, byte[] blockData, int retries) {
		CellularFWUpdateStatus blockStatus = null;

		updateBlockStatus = null;
		statusBlockCount = -1;
		statusPacketReceived = false;
		expectedBlockIndexCount = blockIndex;

		while (retries > 0 && !statusPacketReceived) {
			// Send the block.
			CellularFWUpdatePacket fwPacket = new CellularFWUpdatePacket(blockIndex, 0, blockType, blockData);
			xbeeDevice.addPacketReceiveListener(cellularFWUpdateReceiveListener);

			try {
				xbeeDevice.sendXBeePacketAsync(fwPacket);
			} catch (InvalidModeException | XBeeException e) {
				xbeeDevice.removePacketReceiveListener(cellularFWUpdateReceiveListener);
				errorMessage = String.format(ERROR_SEND_BLOCK_EXTENDED, blockIndex, e.getMessage());
				return false;
			}

			blockStatus = getFWUpdateResponse();
			retries--;
		}

		if (!statusPacketReceived) {
			errorMessage = String.format(ERROR_RESPONSE_NOT_RECEVIDED, blockIndex);
			return false;
		}

		if (blockStatus == null) {
			errorMessage = ERROR_INVALID_ANSWER;
			return false;
		}

		if (blockStatus != CellularFWUpdateStatus.SUCCESS) {
			errorMessage =  String.format(ERROR_STATUS_ERROR, blockIndex, blockStatus.getDescription());
			return false;
		}

		return true;
	}

	/**
	 * Waits until the Firmware update response is received or until timeout is
	 * reached.
	 * 
	 * @return {@link CellularFWUpdateStatus} with the value of the response,
	 *         {@code null} if timeout is reached.
	 */
	private CellularFWUpdateStatus getFWUpdateResponse() {
		if (statusPacketReceived) {
			xbeeDevice.removePacketReceiveListener(cellularFWUpdateReceiveListener);
			return updateBlockStatus;
		}

		synchronized (updateLock) {
			try {
				long timeout = prefsListener != null ? prefsListener.getModemFWUpdateTimeoutPreference() : 120000;
				if (!statusPacketReceived)
					updateLock.wait(timeout);
			} catch (InterruptedException e) {
				// Do nothing.
			}
		}

		xbeeDevice.removePacketReceiveListener(cellularFWUpdateReceiveListener);

		return updateBlockStatus;
	}

	/**
	 * Sets the update errorMessage.
	 * 
	 * @param errorMessage the update errorMessage.
	 */
	private void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		if (this.errorMessage != null && this.errorMessage.length() > 0)
			XBeeAddon.debugPrint(this.errorMessage);
	}

	/**
	 * Clears the update errorMessage.
	 */
	public void clearErrorMessage() {
		errorMessage = null;
	}

	/**
	 * Gets the update errorMessage.
	 * 
	 * @return The update errorMessage.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Returns the modem firmware file name for the cellular modem.
	 * @param protocol The protocol to get its corresponding modem firmware file name.
	 * @return The file name.
	 */
	private String getModemFirmwareName(ModemUpdateProtocol protocol) {
		String nameWithExtension = getNameWithExtension(protocol);
		if (nameWithExtension == null)
			return null;
		return FIRMWARE_PREFIX + nameWithExtension;
	}

	/**
	 * Returns the bootloader file name for the cellular modem.
	 * @param protocol The protocol to get its corresponding modem bootloader file name.
	 * @return The file name.
	 */
	private String getBootloaderName(ModemUpdateProtocol protocol) {
		String nameWithExtension = getNameWithExtension(protocol);
		if (nameWithExtension == null)
			return null;
		return BOOTLOADER_PREFIX + nameWithExtension;
	}

	/**
	 * Returns the name with extension for the cellular modem.
	 * @param protocol The protocol to get its corresponding name with extension.
	 * @return The name with extension.
	 */
	private String getNameWithExtension(ModemUpdateProtocol protocol) {
		if (xbeeFirmware.getModemVersion() == null)
			return null;

		if (xbeeFirmware.getModemURL() != null) {
			return xbeeFirmware.getModemURL().substring(xbeeFirmware.getModemURL().lastIndexOf("/") + 1);
		}

		String version = xbeeFirmware.getModemVersion();
		HardwareVersionEnum hardwareVersion = getHardwareVersion();
		switch (hardwareVersion) {
		case CELLULAR_CAT1_LTE_VERIZON:
		case CELLULAR_3_CAT1_LTE_ATT:
		case CELLULAR_3_CAT1_LTE_VERIZON:
			return version + EXTENSION_BIN;
		case CELLULAR_3G:
			return version + EXTENSION_FLS;
		case CELLULAR_LTE_ATT:
			return version + EXTENSION_PKG;
		case CELLULAR_3_LTE_M_ATT:
			return version + (protocol == ModemUpdateProtocol.USB ? EXTENSION_DOF : EXTENSION_BIN);
		default:
			break;
		}
		return null;
	}

	/**
	 * Returns whether the modem update has been forced.
	 * 
	 * @return {@code true} if the modem update has been forced, {@code false}
	 *         otherwise.
	 */
	private boolean forceModemUpdate() {
		// Check the boolean in the class.
		if (forceModemUpdate)
			return true;
		// Check the command line arguments.
		String[] commandLineArgs = Platform.getCommandLineArgs();
		for (int i = 0; i < commandLineArgs.length; i++) {
			if (commandLineArgs[i].startsWith(ARGUMENT_FORCE_MODEM_UPDATE))
				return true;
		}
		return false;
	}

	/**
	 * Resets the XBee module.
	 */
	public void resetModule() {
		try {
			XBeeConfiguration.setParameter(xbeeDevice, AT_COMMAND_FORCE_RESET, null, listener);
		} catch (Exception e) {
			// Ignore errors from the reset command.
		}
	}

	/**
	 * Returns the hardware version of the XBee device to program. If the XBee
	 * device is {@code null} it returns the hardware version of the expected
	 * firmware.
	 * 
	 * @return The XBee device hardware version.
	 */
	private HardwareVersionEnum getHardwareVersion() {
		return getHardwareVersion(xbeeDevice, xbeeFirmware);
	}

	/**
	 * Returns the hardware version of the XBee device to program. If the XBee
	 * device is {@code null} it returns the hardware version of the expected
	 * firmware.
	 * 
	 * @param xbeeDevice The XBee device to be updated.
	 * @param xbeeFirmware The XBee expected firmware.
	 * 
	 * @return The XBee device hardware version.
	 */
	private static HardwareVersionEnum getHardwareVersion(XBeeDevice xbeeDevice, XBeeFirmware xbeeFirmware) {
		HardwareVersionEnum hardwareVersion = HardwareVersionEnum.ABANDONATED;
		try {
			if (xbeeDevice != null)
				hardwareVersion = HardwareVersionEnum.get(xbeeDevice.getHardwareVersion().getValue());
			else
				hardwareVersion = HardwareVersionEnum.get(
						Integer.parseInt(xbeeFirmware.getHardwareVersion().replace("0x", "").replace("0X", ""), 16));
		} catch (Exception e) {
			// Keep the default value.
		}
		return hardwareVersion;
	}

	/**
	 * Stops the update.
	 */
	public void stopUpdate() {
		stopped = true;
	}

	/**
	 * Sets the modem update protocol.
	 * @param protocol The new protocol.
	 */
	public void setUpdateProtocol(ModemUpdateProtocol protocol) {
		modemUpdateProtocol = protocol;
	}

	/**
	 * Returns the modem update protocol.
	 * 
	 * @return The current modem update protocol.
	 */
	public ModemUpdateProtocol getUpdateProtocol() {
		return modemUpdateProtocol;
	}
}
