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
import com.pelviza.xbee.packet.cellular.CellularFWUpdatePacket;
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
import com.pelviza.xctung.xbee.operations.modem.Cat1ModemUpdateOperation;
import com.pelviza.xctung.xbee.operations.modem.LteMModemUpdateOperation;
import com.pelviza.xctung.xbee.operations.modem.ModemUpdateOperation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Platform;

public final class CellularModemUpdater {
	
	// Variables.
	private XBeeFirmware firmware;
	XBeeDevice device;
	private FirmwareUpdater updater;
	private IOperationProgressListener progressListener;
	
	CellularFWUpdateStatus updateStatus;
	boolean responseReceived = false;
	
	private boolean aborted = false;
	private boolean forceUpdate = false;

	// Variables to check the response.
	int responseBlock = -1;
	int currentBlock = -1;
	
	// FTP variables.
	private FtpFile remoteDir;
	private FtpConnection ftpConnection;
	private IFTPProgressListener ftpProgressListener;
	private static double downloadWeight = 5;
	private static double extractWeight = 95;
	private static final File firmwareDir = new File(System.getProperty("java.io.tmpdir"), "xctung/modem_fw");
	private FtpCallback ftpCallback;

	private String errorMessage;
	Object responseLock = new Object();
	private IPreferencesListener preferences;
	
	private UpdateTransport transport = UpdateTransport.USB;
	// Packet listener.
	private XBeePacketReceiveListener packetListener = new FirmwareResponseListener(this);
	
	public CellularModemUpdater(XBeeFirmware firmware, XBeeDevice device, FirmwareUpdater updater, IOperationProgressListener progressListener, boolean forceUpdate) {
		// Set firmware.
		this.firmware = firmware;
		this.device = device;
		this.updater = updater;
		this.progressListener = progressListener;
		this.forceUpdate = forceUpdate;
		this.preferences = XBeeAddon.getPreferencesListener();
		
		// Set the FTP progress listener adapter.
		this.ftpProgressListener = new ProgressListenerAdapter(this, progressListener);
	}
	
	/**
	 * @return Whether the Cell Modem should be reprogrammed.
	 */
	public boolean runUpdate() {
		boolean forceUpdate = forceUpdate(); // Force update for internal purposes.
		boolean performUpdate = supportsUsbUpdate(firmware) || isUpdateNeeded(device, firmware);
		
		// Do not proceed if the modem does not require an update.
		if (!performUpdate) {
			updater.addLogLine("[OK]");
			return false;
		}
		
		// Check whether the update has been forced manually.
		if (forceUpdate) {
			updater.addLogLine("[OK]");
			return true;
		}
		
		// Move further and check if the modem can be updated.
		long timeWaiting = 0;
		boolean firstTimeChecking = true;
		String modemVersion = "";
		CellularAssociationIndication previousAIValue = null;
		
		// Read the modem version.
		modemVersion = readModemVersion();
		if (modemVersion.isEmpty()) {
			updater.addLogLine("");

			// Cannot read the modem version, wait for initialization.
			timeWaiting = System.currentTimeMillis() + (preferences != null ? preferences.getModemInitTimePreference() : 60000);
			while (System.currentTimeMillis() < timeWaiting) {
				try {
					// First check if the modem can be read. That means the AI value is in a proper state (not in airplane, bypass, direct USB mode or corrupt).
					int intValue = Integer.parseInt(XBeeConfiguration.readParameter(device, "AI", progressListener), 16);
					CellularAssociationIndication indication = CellularAssociationIndication.get(intValue);
					
					if (indication == CellularAssociationIndication.MISSING_CORRUPT) {
						// Check if the AI value is reporting corrupt or missing firmware.
						updater.addLogLine("        Cellular modem firmware update required (AI=24).");
						return true;
					} else if (indication == CellularAssociationIndication.AIRPLANE_MODE ||
							indication == CellularAssociationIndication.DIRECT_USB_MODE || 
							indication == CellularAssociationIndication.BYPASS_MODE) {
						// Check if the AI value is in a bad state.
						previousAIValue = indication;
						if (configureAssociation(previousAIValue, false)) {
							timeWaiting = System.currentTimeMillis() + preferences.getModemInitTimePreference();
						} else {
							return true;
						}
					} else {
						// Initialization has finished or modem is initializing, just update the modem.
						
						// If this is not the first time, that means the initialization is in progress.
						if (firstTimeChecking) {
							updater.addLogLine("        Waiting for cellular modem initialization...");
							firstTimeChecking = false;
						}
						
						// Read the version to see if the modem initialization has finished.
						modemVersion = readModemVersion();
						if (!modemVersion.isEmpty())
							break;
					}
				} catch (Exception e) {}
				
				// Wait for.
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {}
			}
			
			if (modemVersion.isEmpty()) {
				modemVersion = readModemVersion();
				if (modemVersion.isEmpty()) { // If the modem version is empty, we can't continue.
					updater.addLogLine("        Could not read cellular modem version.");
					throw sneakyThrow(new FirmwareUpdateException("Could not read cellular modem version."));
				}
			}
			
			if (previousAIValue != null) // If previous AI has been set previously, restore it now.
				configureAssociation(previousAIValue, true);
		} else {
			updater.addLogLine("[OK]");
		}
		
		updater.addLogLine("        " + String.format("Cellular modem firmware version: %s", modemVersion));
		
		return firmware.getModemVersion() != null && !modemVersion.toLowerCase().contains(firmware.getModemVersion().toLowerCase());
	}
	
	/**
	 * Returns whether the modem update is forced by the caller or by the
	 * '-forceModemUpdate' command line argument.
	 * 
	 * @return {@code true} if the update is forced, {@code false} otherwise.
	 */
	private boolean forceUpdate() {
		if (forceUpdate)
			return true;
		for (String arg : Platform.getCommandLineArgs()) {
			if (arg.startsWith("-forceModemUpdate"))
				return true;
		}
		return false;
	}
	
	private static boolean supportsUsbUpdate(XBeeFirmware firmware) {
		return firmware.supportsUsbModemUpdate() && XBeeAddon.isWindows();
	}
	
	private static boolean isUpdateNeeded(XBeeDevice device, XBeeFirmware firmware) {
		// Check if the firmware download depends on the version installed in the Xbee.
		if (firmware.supportsPackagedUpdate()) {
			return true;
		}
		
		// If the version is not there is no need of comparison.
		if (firmware.getModemVersion() == null)
			return false;
		
		// Check the version only for the LTE Verizon devices.
		if (resolveHardwareVersion(device, firmware) == HardwareVersionEnum.CELLULAR_CAT1_LTE_VERIZON) {
			long minimumVersion = Long.parseLong("1009", 16);
			long targetVersion = Long.parseLong(firmware.getFirmwareVersion(), 16);
			
			// When the device is null only the target version can be compared.
			if (device == null) {
				return targetVersion >= minimumVersion;
			}
			
			long currentVersion = Long.parseLong(device.getFirmwareVersion(), 16);
			boolean isDowngrade = isFirmwareOlder(device, firmware);
			// is downgrade && current version less than minimum version || !is downgrade && target version less than minimum version -> don't update, else update
			return !(isDowngrade && currentVersion < minimumVersion || !isDowngrade && targetVersion < minimumVersion);
		}
		
		return false;
	}
	
	public boolean isUsbUpdateSupported() {
		return supportsUsbUpdate(firmware);
	}
	
	/**
	 * Returns whether the update is required or not.
	 * 
	 * @return {@code true} if the update is required, {@code false} otherwise.
	 */
	public boolean isUpdateRequired() {
		return isUpdateNeeded(device, firmware);
	}
	
	/**
	 * Returns whether the new firmware version has lower version number than the current one.
	 * 
	 * @return {@code true} if the firmware to update is older than the current one, {@code false} otherwise.
	 */
	public boolean isDowngradeNeeded() {
		return isFirmwareOlder(device, firmware);
	}
	
	/**
	 * @param device Device that might need firmware.
	 * @param firmware Firmware to update to.
	 * @return {@code true} if the firmware version to update is older than the one running in the module, {@code false} otherwise.
	 */
	private static boolean isFirmwareOlder(XBeeDevice device, XBeeFirmware firmware) {
		// Compare the current module version with the new one.
		long currentFWVersion = Long.parseLong(device.getFirmwareVersion(), 16);
		long newFWVersion = Long.parseLong(firmware.getFirmwareVersion(), 16);
		return newFWVersion < currentFWVersion;
	}

	/**
	 * Returns the cellular modem version.
	 * 
	 * @return The cellular modem version.
	 */
	private String readModemVersion() {
		try {
			String modemVersion = XBeeConfiguration.readParameter(device, "MV", progressListener);
			// If the mode is API, modem version value must be parsed.
			if (device.getMode() == XBeeMode.API || device.getMode() == XBeeMode.API_ESCAPE)
				modemVersion = new String(HexUtils.hexStringToByteArray(modemVersion));
			return modemVersion;
		} catch (Exception e) { }
		
		return "";
	}

	public boolean configureAssociation(CellularAssociationIndication associationIndication, boolean bool) {
		if (device == null) 
			return false;
		
		ArrayList<ATCommand> parameters = new ArrayList<>();
		HardwareVersionEnum hardwareVersion = getHardwareVersion();
		
		switch (associationIndication) {
		case AIRPLANE_MODE:
			// Set AM=1 or AM=0 to enable or disable airplane mode.
			parameters.add(new ATCommand("AM", bool ? "1" : "0"));
			break;
		case BYPASS_MODE:
			// Set AP to bypass or transparent mode.
			parameters.add(new ATCommand("AP", String.valueOf(bool ? XBeeMode.BYPASS.getID() : XBeeMode.AT.getID())));
			break;
		case DIRECT_USB_MODE:
			// Set P1=7 or P1=0 depending on the requested state.
			parameters.add(new ATCommand("P1", bool ? "7" : "0"));
			
			// If hardware version is Cat M1 ATT, also set or clear bit 2 of the DO setting.
			if (hardwareVersion == HardwareVersionEnum.CELLULAR_3_LTE_M_ATT) {
				String currentDOSetting = null;
				// In case the current DO value cannot be read, fall back to a fixed value.
				try {
					byte DOValue = (byte) Integer.parseInt((currentDOSetting = XBeeConfiguration.readParameter(device, "DO", progressListener)), 16);
					if (bool) {
						DOValue = (byte) (DOValue | 0x04); // enable bit 2
					} else {
						DOValue = (byte) (DOValue & 0xFB); // clear bit 2
					}
					currentDOSetting = HexUtils.byteToHexString(DOValue);
				} catch (Exception e) { }
				
				if (currentDOSetting == null) {
					currentDOSetting = bool ? "5" : "1";
				}
				parameters.add(new ATCommand("DO", currentDOSetting));
			}
			break;
		default:
			break;
		}
		
		try {
			for (ATCommand parameter : parameters) {
				XBeeConfiguration.setParameter(device, parameter.getCommand(), parameter.getParameterString(), progressListener);
			}
			
			XBeeConfiguration.setParameter(device, "WR", null, progressListener);
		} catch (Exception e) { 
			if (XBeeAddon.isDebugging()) {
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}
	
	/** 
	 * @return {@code true} if the firmware file is found locally, {@code false} otherwise.
	 */
	public boolean hasLocalFirmwareFile() {
		List<File> localFiles = new ArrayList<>();
		File file = null;
		
		for (UpdateTransport transport : UpdateTransport.values()) {
			if ((file = getLocalFile(transport)) != null)
				localFiles.add(file);
		}
		
		return !localFiles.isEmpty();
	}
	
	private File getLocalFile(UpdateTransport transport) {
		String firmwareFileName = null;
		File definitionFileDir = new File(firmware.getDefinitionFileLocation()).getParentFile();
		
		// Create the firmware file.
		firmwareFileName = getFirmwareFileName(transport);
		if (firmwareFileName == null) {
			return null;
		}
		
		File firmwareFile = new File(definitionFileDir, firmwareFileName);
		if (firmwareFile.exists())
			return firmwareFile;
		
		return null;
	}
	
	/**
	 * Retrieves the FTP server URL.
	 * 
	 * @return The FTP server URL.
	 */
	private String getFtpServer() {
		String ftpServer = DownloadFwMessages.FTP_SERVER;
		if (this.firmware.getModemURL() != null) {
			if (firmware.getModemURL().startsWith("ftp://"))
				ftpServer = firmware.getModemURL().substring(6);
			ftpServer = trimSlashes(ftpServer);
			if (ftpServer.contains("/"))
				ftpServer = ftpServer.substring(0, ftpServer.indexOf("/"));
		} else if (FTPAddon.getCustomFirmwareFTPServer() != null && FTPAddon.getCustomFirmwareFTPServer().length() > 0)
			ftpServer = FTPAddon.getCustomFirmwareFTPServer();
		
		return ftpServer;
	}
	
	/**
	 * Connects to the FTP server and logins to it.
	 * 
	 * @return {@code true} if operation finished without error, {@code false} otherwise.
	 */
	private boolean connectToFtp() {
		int ftpPort = 21;
		
		try {
			String ftpServer = getFtpServer();
			try {
				ftpPort = Integer.parseInt(DownloadFwMessages.FTP_PORT);
			} catch (NumberFormatException e) {}
			
			// Set the FTP server and port.
			if (FTPAddon.getCustomFirmwareFTPServer() != null && FTPAddon.getCustomFirmwareFTPServer().length() > 0)
				ftpServer = FTPAddon.getCustomFirmwareFTPServer();
			
			// Start connection to download the firmware list.
			XBeeAddon.debugPrint(String.format("Connecting to FTP server '%s:%s'", ftpServer, ftpPort));
			updater.beginMonitorSubTask(String.format("Connecting to FTP server '%s:%s'.", 
					ftpServer, ftpPort), true);
			if (!ftpConnection.connect(ftpServer, ftpPort, FTPAddon.getFTPFwConnectionTimeout(), FTPAddon.getFTPFwReadTimeout())) {
				String res = ftpConnection.getLastFullServerReply();
				if (res != null && res.equals("Connection timeout")) {
					setError("Timeout while connecting to the server.\nThe following system properties can be used to adjust the connect and read timeouts (in ms):\n   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n   com.pelviza.xctung.fw.readTimeout=<default:60000>\n");
					return false;
				}
				setError("Error while connecting to the server. Ensure that you have Internet connectivity.");
				return false;
			}
			
			if (!ftpConnection.login(DownloadFwMessages.FTP_LOGIN, DownloadFwMessages.FTP_PASSWORD)) {
				String res = ftpConnection.getLastFullServerReply();
				if (res == null || res.length() == 0)
					setError("Error while logging in.");
				else
					setError(String.format("Error while logging in: %s", res));
				return false;
			}
		} finally {
			updater.monitorWorked((int) downloadWeight);
		}
		
		updater.addLogLine(" [OK]");
		return true;
	}
	
	public boolean downloadFirmware() {
		// Clear the folder first before downloading anything, it may have some old files since last update.
		FileUtils.delete(firmwareDir);
		
		errorMessage = null;
		
		updater.beginMonitorTask("Downloading cellular modem firmware...", 100, false);
		
		boolean ret;
		if (firmware.getModemURL() != null && (firmware.getModemURL().startsWith("http://") || firmware.getModemURL().startsWith("https://"))) {
			// Download the firmware file using URL.
			ret = downloadFromUrl();
		} else {
			// Start connection to download the firmware list.
			ret = downloadFromFtp();
		}
		
		// Remove the FW dir to delete possible extra files used during the download (.zip files, .txt files, ...). These will not be used anymore.
		FileUtils.delete(firmwareDir);
		
		return ret;
	}
	
	private boolean downloadFromUrl() {
		// Download the file.
		InputStream is = null;
		String modemURL = firmware.getModemURL();
		XBeeAddon.debugPrint("Downloading file '" + modemURL + "' in '" + firmwareDir + "' directory...");
		updater.beginMonitorSubTask(String.format("Downloading file '%s'.", 
				modemURL), true);
		try {
			is = new URL(modemURL).openStream();
			firmwareDir.mkdirs();
			File downloadedFile = new File(firmwareDir, modemURL.substring(modemURL.lastIndexOf("/")));
			Files.copy(is, Paths.get(downloadedFile.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
			updater.addLogLine(" [OK]");
			
			// Extract the modem file.
			if (!unzipFirmware(downloadedFile))
				return false;
			
			// Move the files to the definition folder.
			if (!installFiles()) {
				return false;
			}
		} catch (IOException e) {
			if (XBeeAddon.isDebugging())
				e.printStackTrace();
			setError(String.format("Error downloading cellular modem firmware: %s", e.getMessage()));
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) { }
			}
		}
		
		return true;
	}
	
	private boolean downloadFromFtp() {
		// Set the FTP connection and file listener.
		this.ftpConnection = new FtpConnection();
		this.ftpCallback = new FtpCallback(ftpProgressListener, extractWeight, "Listing cellular modem firmware", ftpConnection);
		this.ftpConnection.setUpdateCallBack(ftpCallback);
		
		String auxRemoteDir = new File(DownloadFwMessages.DIR_PATH_TO_DOWNLOAD, DownloadFwMessages.DIR_NAME_CELL_MODEM).getPath().replace("\\", "/");
		String portProtocolVersion;
		if (this.firmware.getModemURL() != null) {
			String server = getFtpServer();
			String modemURL = this.firmware.getModemURL().replace("\\", "/");
			portProtocolVersion = modemURL.substring(modemURL.indexOf(server)+ server.length());
			if (portProtocolVersion.contains("/"))
				portProtocolVersion = portProtocolVersion.substring(0, portProtocolVersion.lastIndexOf("/"));
			portProtocolVersion = trimSlashes(portProtocolVersion);
			auxRemoteDir = portProtocolVersion;
		} else {
			// Extract the protocol and firmware version folders from the radio firmwares folder.
			String protDefFile = this.firmware.getDefinitionFileLocation().replace("\\", "/");
			String baseFolder = protDefFile.substring(0, protDefFile.indexOf("radio_firmwares") + 15);
			portProtocolVersion = protDefFile.substring(baseFolder.length());
			if (portProtocolVersion.contains("/"))
				portProtocolVersion = portProtocolVersion.substring(0, portProtocolVersion.lastIndexOf("/"));
			portProtocolVersion = trimSlashes(portProtocolVersion);

			// Finally add the protocol and firmware version folders to the path to concatenate.
			auxRemoteDir += "/" + portProtocolVersion;
		}
		remoteDir = new FtpFile(auxRemoteDir);
		
		try {
			// Start connection to download the firmware list.
			if (!connectToFtp())
				return false;
			
			// List the files in the remote directory.
			ftpConnection.getFileList(remoteDir, true);
			
			// Download the file.
			String fileName = firmware.getModemURL() != null ? firmware.getModemURL().substring(firmware.getModemURL().lastIndexOf("/") + 1) : 
				firmware.getModemVersion() + ".zip";
			XBeeAddon.debugPrint("Downloading file '" + remoteDir.getPath() + "/" + fileName + "' in '" + firmwareDir + "' directory...");
			updater.beginMonitorSubTask(String.format("Downloading file '%s'.", 
					remoteDir.getPath() + "/" + fileName), true);
			
			FtpFile fileToDownload = new FtpFile(remoteDir, ftpConnection.getFileDetails(remoteDir.getPath(), fileName));
			if (fileToDownload.getName() == null) {
				setError(String.format("Remote file '%s' does not exist.", remoteDir.getPath() + "/" + fileName));
				return false;
			}
			ftpCallback.setTotalSize(fileToDownload.length());
			
			File downloadedFile = ftpConnection.downloadFile(fileToDownload, new File(firmwareDir.getAbsolutePath(), fileName).getPath());
			updater.monitorWorked((int) (downloadWeight + extractWeight));
			updater.addLogLine(" [OK]");
			
			// Extract the modem file.
			if (!unzipFirmware(downloadedFile))
				return false;
			
			// Move the files to the definition folder.
			if (!installFiles()) {
				return false;
			}
			
		} catch (UnknownHostException e) {
			if (XBeeAddon.isDebugging())
				e.printStackTrace();
			setError(String.format("Error downloading cellular modem firmware: %s", e.getMessage()));
			return false;
		} catch (SocketTimeoutException e) {
			if (XBeeAddon.isDebugging())
				e.printStackTrace();
			setError(String.format("Error downloading cellular modem firmware: %s", "Timeout while connecting to the server.\nThe following system properties can be used to adjust the connect and read timeouts (in ms):\n   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n   com.pelviza.xctung.fw.readTimeout=<default:60000>\n"));
			return false;
		} catch (IOException e) {
			if (XBeeAddon.isDebugging())
				e.printStackTrace();
			setError(String.format("Error downloading cellular modem firmware: %s", e.getMessage()));
			return false;
		} finally {
			ftpConnection.disconnect();
		}
		return true;
	}
	
	private boolean unzipFirmware(File zipFile) {
		// Extract the modem file.
		if (zipFile.getName().toLowerCase().endsWith(".zip")) {
			XBeeAddon.debugPrint("Unzipping file '" + zipFile.getPath() + "' in '" + firmwareDir + "' directory...");
			updater.beginMonitorSubTask("Unzipping cellular modem firmware file.", true);
			ArrayList<?> result = ZipUtils.unZip(zipFile, zipFile.getParentFile());
			if (result == null) {
				setError(String.format("Error decompressing cellular modem firmware: %s", zipFile.getAbsolutePath()));
				return false;
			}
			updater.addLogLine(" [OK]");
		}
		return true;
	}
	
	
	private boolean installFiles() {
			List<File> firmwareFiles = FileUtils.listFiles(firmwareDir, null);
			for (File file : firmwareFiles) {
				// Skip compressed and text files.
				if (file.isFile()) {
					int dotIndex = file.getName().lastIndexOf('.');
					if (dotIndex >= 0) {
						String str = file.getName().substring(dotIndex);
						if (str.equalsIgnoreCase(".zip") || str.equalsIgnoreCase(".txt"))
							continue;
					}
					
					// Move the firmware file to the definition folder.
					File definitionFileDir = new File(firmware.getDefinitionFileLocation()).getParentFile();
					File firmwareFile = new File(definitionFileDir, file.getName());
					firmwareFile.getParentFile().mkdirs();
					XBeeAddon.debugPrint(String.format("Moving file '%s' to '%s'", file.getPath(), firmwareFile.getPath()));
					updater.beginMonitorSubTask(String.format("Installing cellular modem firmware in '%s'.", firmwareFile.getPath()), true);
					try {
						Files.move(file.toPath(), firmwareFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					} catch (IOException e) {
						if (XBeeAddon.isDebugging())
							e.printStackTrace();
						setError(String.format("Error moving cellular modem firmware to '%s'", firmwareFile.getPath()));
						return false;
					}
					updater.addLogLine(" [OK]");
				}
			}
			return true;
		}
	
	private static String trimSlashes(String path) {
		String ret = path;
		if (path.startsWith("/"))
			ret = ret.substring(1);
		if (ret.endsWith("/"))
			ret = ret.substring(0, ret.lastIndexOf("/"));
		return ret;
	}
	
	/**
	 * Transfers the loaded firmware to the device.
	 * 
	 * @return {@code true} if the transfer operation finished without error, {@code false} otherwise.
	 */
	public boolean transferFirmware() { 
		File blFile;
		UpdateTransport currentTransport = transport;
		File definitionFileDir = new File(firmware.getDefinitionFileLocation()).getParentFile();
		
		String blFileName = null;
		String fileInitAux;
		fileInitAux = getFileBaseName(currentTransport);
		if (fileInitAux != null)
			blFileName = "bl_" + fileInitAux;
		if (blFileName != null && (blFile = new File(definitionFileDir, blFileName)).exists()) {
			updater.addLogText("- Transferring cellular modem bootloader... ");
			updater.printTransferHeader();

			if (!transferFile(blFile)) {
				updater.throwError(errorMessage, false);
				return false;
			}
			
			// Sleep for 2 seconds right after the transmission.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) { }
		}

		File firmwareFile = null;
		firmwareFile = getLocalFile(transport);
		if (firmwareFile == null) {
			errorMessage = "Error getting the file name of the cellular modem firmware file.";
			return false;
		}
		
		// Transfer the modem firmware file.
		updater.addLogText("- Transferring cellular modem firmware... ");
		updater.printTransferHeader();
		
		// Transfer the cellular modem firmware.
		if (!transferFile(firmwareFile)) {
			updater.throwError(errorMessage, false);
			return false;
		}
		
		if(transport == UpdateTransport.USB)
			resetDevice();
	
		return true;
	}
	
	private boolean transferFile(File file) {
		switch(transport) {
		case FOAT:
			return transferOverAir(file);
		case USB:
			return transferViaUsb(file);
		default:
			return false;
		}
	}

	private boolean transferOverAir(File transferFile) {
		InputStream bais = null;
		errorMessage = null;

		if (device.getMode() != XBeeMode.API && device.getMode() != XBeeMode.API_ESCAPE) {
			errorMessage = "Cellular modem firmware update can be only executed if the device is in API or API Escape operating modes.";
			return false;
		}
		
		int filePercent = 0;
		int transferStatus = 1;
		updater.beginMonitorTask("Updating cellular modem firmware...", -1, false);
		
		// Calculate the file blocks.
		long fileLength = transferFile.length();
		int totalBlocks = (int)((fileLength + 1023)/1024);

		long totalBytesRead = 0;
		
		updater.beginMonitorTask("Updating cellular modem firmware...", totalBlocks, false);
	
		try {
			bais = new BufferedInputStream(new FileInputStream(transferFile));
			int block = 0;

			while (totalBytesRead < fileLength) {
				// Check if the operation has been aborted.
				if (updater.isStopped())
					return false;
	
				byte[] readBuffer = new byte[1024];
	
				for (int j = 0; j < 1024; j++)
					readBuffer[j] = (byte)0xff;
	
				int bytesRead = bais.read(readBuffer, 0, 1024);
				totalBytesRead += bytesRead;
	
				if (bytesRead < 1024) {
					readBuffer = Arrays.copyOf(readBuffer, bytesRead);
				}
	
				// The first block is sent with status 1, the following ones with status 0.
				if (block > 0)
					transferStatus = 0;
				
				int pctDone = (((block+1) * 100)/totalBlocks);
				updater.beginMonitorSubTask(String.format("Programming cellular modem:    %s%%", pctDone), false);
				if (sendBlock(block&0xFF, transferStatus, readBuffer)) {
					updater.monitorWorked(1);
					filePercent = updater.printTransferProgress(filePercent, pctDone, block);
					block++;
				} else {
					// Notify the failure with an empty block.
					sendBlockWithRetries(block & 0xFF, 4, new byte[0], 1);
					return false;
				}
			}
			
			// Send a final empty block to finish the transfer.
			if (!sendBlock(block&0xFF, 2, new byte[0])) {
				sendBlockWithRetries(block & 0xFF, 4, new byte[0], 1);
				return false;
			}
		} catch (FileNotFoundException e) {
			updater.addLogLine(" [ERROR]");
			setError(String.format("Firmware file '%s' does not exist.", transferFile.toString()));
			return false;
		} catch (IOException e) {
			updater.addLogLine(" [ERROR]");
			setError(String.format("Cannot read file input stream.", transferFile.toString()));
			return false;
		} finally {
			if(bais != null) {
				try {
					bais.close();
				} catch (IOException e) { } // Should never happen.
			}
		}
		
		updater.addLogLine(" [OK]");
		return true;
	}

	private boolean transferViaUsb(File file) {
		errorMessage = null;
		ModemUpdateOperation op = null;
		HardwareVersionEnum hVersion = getHardwareVersion();
	
		switch (hVersion) {
		case CELLULAR_3_CAT1_LTE_ATT:
		case CELLULAR_3_CAT1_LTE_VERIZON:
			op = new Cat1ModemUpdateOperation(updater, this);
			break;
		case CELLULAR_3_LTE_M_ATT:
			op = new LteMModemUpdateOperation(updater, this);
			break;
		default:
			break;
		}
		
		if (aborted)
			return false;
	
		// Call the modem update operation for transferring the file.
		if (op != null && !op.updateModem(file)) {
			errorMessage = op.getErrorMessage();
			return false;
		}
		
		updater.addLogLine(" [OK]");
		return true;
	}
	
	private boolean sendBlock(int blockNumber, int status, byte[] bytes) {
		return sendBlockWithRetries(blockNumber, status, bytes, 2);
	}

	private boolean sendBlockWithRetries(int blockNumber, int status, byte[] data, int retries) {
		// Create a new packet to update the firmware of the cellular modem.
		CellularFWUpdateStatus updStatus = null;
		updateStatus = null;
		responseBlock = -1;
		responseReceived = false;
		currentBlock = blockNumber;

		while(retries > 0 && !responseReceived) {
			CellularFWUpdatePacket firmwarePacket = new CellularFWUpdatePacket(blockNumber, 0, status, data);
			
			// Add the necessary listener.
			device.addPacketReceiveListener(packetListener);
	
			// Send the block.
			try {
				device.sendXBeePacketAsync(firmwarePacket);
			} catch (InvalidModeException | XBeeException e) {
				device.removePacketReceiveListener(packetListener);
				
				errorMessage = String.format("Error sending firmware block #%s: %s", blockNumber, e.getMessage());
				return false;
			} 
			
			updStatus = waitForResponse();
			retries--;
		}
		if(!responseReceived) {
			errorMessage = String.format("Timeout waiting for firmware update response for block #%s.", blockNumber);
			return false;
		}
		
		// Check response status.
		if (updStatus == null) {
			errorMessage = "Invalid firmware update response status.";
			return false;
		}
		
		if (updStatus != CellularFWUpdateStatus.SUCCESS) {
			errorMessage = String.format("Response status error for block #%s: %s", blockNumber, updStatus.getDescription());
			return false;
		}
		
		return true;
	}
	
	private CellularFWUpdateStatus waitForResponse(){
		long timeout = 120000;
		synchronized (responseLock) {
			if(!responseReceived){
				try {
					if(preferences != null)
						timeout = preferences.getModemFWUpdateTimeoutPreference();
					responseLock.wait(timeout);
				} catch (InterruptedException e) {}
			}
		}
		device.removePacketReceiveListener(packetListener);
		return updateStatus;
	}
	
	private void setError(String error) {
		errorMessage = error;
		if (errorMessage != null && errorMessage.length() > 0)
			XBeeAddon.debugPrint(errorMessage);
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	private String getFirmwareFileName(UpdateTransport transport) {
		String firmwareFileName = null;

		String fileBase = getFileBaseName(transport);
		if (fileBase == null)
			return null;

		firmwareFileName = "fw_" + fileBase;

		return firmwareFileName;
	}
	
	private String getFileBaseName(UpdateTransport transport) {
		if (firmware.getModemVersion() == null)
			return null;

		if (firmware.getModemURL() != null)
			return firmware.getModemURL().substring(firmware.getModemURL().lastIndexOf("/") + 1);

		String firmwareFileName = null;
		String firmwareVersion = firmware.getModemVersion();

		HardwareVersionEnum hv = getHardwareVersion();

		switch (hv) {
		case CELLULAR_3G:
			firmwareFileName = firmwareVersion + ".fls";
			break;

		case CELLULAR_LTE_ATT:
			firmwareFileName = firmwareVersion + ".pkg";
			break;

		case CELLULAR_3_LTE_M_ATT:
			if (transport == UpdateTransport.USB) {
				firmwareFileName = firmwareVersion + ".dof";
			} else {
				firmwareFileName = firmwareVersion + ".bin";
			}
			break;

		case CELLULAR_CAT1_LTE_VERIZON:
		case CELLULAR_3_CAT1_LTE_ATT:
		case CELLULAR_3_CAT1_LTE_VERIZON:
			firmwareFileName = firmwareVersion + ".bin";
			break;
		default:
			return null;
		}
		return firmwareFileName;
	}
	
	/**
	 * Resets the XBee device.
	 */
	public void resetDevice() {
		try {
			XBeeConfiguration.setParameter(device, "FR", null, progressListener);
		} catch (Exception e) { }

		return;
	}
	
	private HardwareVersionEnum getHardwareVersion() {
		return resolveHardwareVersion(device, firmware);
	}
	
	private static HardwareVersionEnum resolveHardwareVersion(XBeeDevice device, XBeeFirmware firmware) {
		HardwareVersionEnum hwVersion = HardwareVersionEnum.ABANDONATED;
		try {
			if (device != null) {
				hwVersion = HardwareVersionEnum.get(device.getHardwareVersion().getValue());
			} else {
				hwVersion = HardwareVersionEnum.get(Integer.parseInt(firmware.getHardwareVersion().replace("0x", "").replace("0X", ""), 16));
			}
		} catch (Exception e) { }
		return hwVersion;
	}
	
	public void cancel() {
		aborted = true;
	}
	
	public void setTransport(UpdateTransport transport){
		this.transport = transport;
	}
	
	public UpdateTransport getTransport(){
		return this.transport;
	}
	
	/**
	 * Throws the given exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
