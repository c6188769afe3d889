/*
 * Decides whether a cellular modem firmware update applies to a device, then fetches the modem
 * image over HTTP or FTP and places it in the directory of the firmware definition file.
 * download() picks HTTP only for http/https modem URLs and FTP otherwise; either path downloads
 * into a shared temp directory, unzips .zip archives in place and moves the extracted files next
 * to the definition file. Progress goes to the FirmwareUpdater as a 100-unit task split into
 * connect and download shares, and each failure stores a readable message that getLastError()
 * returns. Local image lookup and remote file naming both derive file names from the modem version
 * or modem URL and the resolved hardware version.
 */
package com.pelviza.xctung.xbee.models;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.CellularFWUpdateStatus;
import com.pelviza.xbee.models.HardwareVersionEnum;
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
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.listeners.IPreferencesListener;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;

import java.io.File;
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
import java.util.List;

public final class ModemFirmwareInstaller {
	/**
	 * Every instance shares this staging directory, and download() deletes it both before and
	 * after each run, so two downloads running at once would remove each other's files.
	 */
	private static final File firmwareDir = new File(System.getProperty("java.io.tmpdir"), "xctung/modem_fw");
	
	/**
	 * The connect share and the download share add up to the 100 units that download() declares
	 * for the monitor task.
	 */
	private static double connectWork = 5;
	private static double downloadWork = 95;
	
	private XBeeFirmware firmware;
	private FirmwareUpdater updater;
	XBeeDevice device;
	
	private IOperationProgressListener progressListener;
	private IFTPProgressListener ftpProgressListener;
	private IPreferencesListener preferencesListener;
	
	Object lock = new Object();
	int fileIndex = -1;
	int hardwareIndex = -1;
	
	boolean downloadDone = false;
	
	boolean ignoreResponses = false;
	private boolean responseSuccess = false;
	
	CellularFWUpdateStatus cellularStatus;
	
	private FtpConnection ftpConnection;
	private FtpCallback ftpCallback;
	private FtpFile remoteDirectory;
	private boolean ftpDownloadActive = false;
	
	private boolean installed = false;
	private String lastError;
	
	private OperatingMode connectionType = OperatingMode.USB;
	
	/**
	 * The listener is built with a reference to this installer so that it can report firmware
	 * update responses back through success(boolean).
	 */
	private XBeePacketReceiveListener packetListener = new FirmwareUpdateResponseListener(this);
	
	/**
	 * Returns true at once when the firmware supports a USB modem update and the host is Windows;
	 * otherwise packaged updates always qualify, and only CAT1 LTE Verizon hardware with a modem
	 * version goes on to the hex version comparison against 1009.
	 */
	public static boolean isUpdateRequired(XBeeDevice device, XBeeFirmware firmware) {
		// A USB modem update is only used on Windows, otherwise check the other update types
		if (!firmware.supportsUsbModemUpdate() || !XBeeAddon.isWindows()) {
			//check for packaged update
			if (firmware.supportsPackagedUpdate()){
				return true;
			}

			if (firmware.getModemVersion() == null) {
				return false;
			}
			
			if (resolveHardwareVersion(device, firmware) != HardwareVersionEnum.CELLULAR_CAT1_LTE_VERIZON) {
				return false;
			}
			
			// Versions are compared as hex numbers: old 1005 and new 1007 give false because both
			// stay below 1009, old 1008 and new 1009 give true, and old 100A and new 1008 also
			// give true, since an old version at or above the threshold never matches either false
			// condition.
			long threshold = Long.parseLong("1009", 16);
			long newFW = Long.parseLong(firmware.getFirmwareVersion(), 16);
			// Without a device only the new version counts, so any new version at or above 1009
			// leads to true.
			if (device == null) {
				if (newFW < threshold)
					return false;
			} else {
				long oldFW = Long.parseLong(device.getFirmwareVersion(), 16);
			
				if ((newFW < oldFW && oldFW < threshold) || ((newFW >= oldFW && newFW < threshold)))
					return false;
			}
		}
		
		return true;
	}
	
	public ModemFirmwareInstaller(XBeeFirmware firmware, XBeeDevice device, FirmwareUpdater updater, IOperationProgressListener progressListener) {
		this(firmware, device, updater, progressListener, false);
	}
	
	
	private ModemFirmwareInstaller(XBeeFirmware firmware, XBeeDevice device, FirmwareUpdater updater, IOperationProgressListener progressListener, boolean forceInstall) {
		this.firmware = firmware;
		this.device = device;
		this.updater = updater;
		this.progressListener = progressListener;
		installed = false;
		preferencesListener = XBeeAddon.getPreferencesListener();
		
		ftpProgressListener = new IFTPProgressListener() {
			@Override
			public void worked(int percentageDone) {
				// Maps FTP percentages onto the monitor after the connect share: 50% gives 5 + 0.5
				// * 95 = 52.5, which the cast truncates to 52.
				progressListener.monitorWorked((int)(connectWork + percentageDone/100f*downloadWork));
			}

			@Override
			public void subTask(String text) {
				progressListener.subTask(text);
			}

			@Override
			public boolean isCanceled() {
				// The FTP transfer can't be canceled through this listener.
				return false;
			}
		
		};		

	}
	
	
	/**
	 * Does the file exist locally.
	 * @return true if a firmware file is on disk
	 */
	public final boolean hasLocalFirmware() {
		// True as soon as any operating mode has its fw_-prefixed file beside the definition file.
		List<File> files = listFirmwareFiles();
		return !files.isEmpty();
	}
	
	/**
	 * Do we have a server or a connection from which to download, the file.
	 * @return true if the firmware file location answers a HEAD request with HTTP 200
	 */
	public final boolean isDownloadAvailable() {
		// Without a modem URL the probe targets the same server, path and file name that the FTP
		// download would use.
		String urlStr = firmware.getModemURL();
		if (urlStr == null) {
			//use corresponding ftp location
			urlStr = getFtpServer() + "/" + getRemotePath() + "/" +getRemoteFileName();
		}
		 
		// Schemeless addresses are probed as plain HTTP.
		if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://") && !urlStr.startsWith("ftp://")) {
			urlStr = "http://" + urlStr;
		}
		HttpURLConnection conn = null;
		try {
			URL url = new URL(urlStr);
			URLConnection connection = url.openConnection();
			if (!(connection instanceof HttpURLConnection)) {
				return false;
			}
			conn = (HttpURLConnection) connection;
			// Redirects are not followed, so only a direct 200 answer counts; a 301 or 302 gives
			// false.
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(2000);
			conn.setRequestMethod("HEAD");
			return (conn.getResponseCode() == HttpURLConnection.HTTP_OK);
		} catch (IOException e) {
			if (XBeeAddon.isDebugging()) {
				e.printStackTrace();
			}
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	/**
	 * Looks for "fw_" plus the mode's file name in the definition file's directory and returns
	 * null when no name can be derived or the file is absent.
	 */
	private File getFirmwareFile(OperatingMode connectionType) {
		File settingsDir = new File(firmware.getDefinitionFileLocation()).getParentFile();
		String fileName = getFirmwareFileName(connectionType);
		if (fileName != null) {
			fileName = "fw_" + fileName;
		} else {
			return null;
		}
		
		File modemFile = new File(settingsDir, fileName);
		if (modemFile.exists()) {
			return modemFile;
		}
		return null;
	}
	
	/**
	 * The same file can appear once for each operating mode whose name resolves to it, because
	 * most hardware versions ignore the mode.
	 */
	public final List<File> listFirmwareFiles() {
		List<File> firmwareFiles = new ArrayList<File>();
		for (OperatingMode mode : OperatingMode.values()) {
			File file = getFirmwareFile(mode);
			if (file != null) {
				firmwareFiles.add(file);
			}
		}
		return firmwareFiles;
	}
	
	/**
	 * Mirrors listFirmwareFiles with a "bl_" prefix, adding a file only when a name is derived and
	 * the file exists.
	 */
	public final List<File> listBootloaderFiles() {
		List<File> bootloaderFiles = new ArrayList<File>();
		for (OperatingMode mode : OperatingMode.values()) {
			File settingsDir = new File(firmware.getDefinitionFileLocation()).getParentFile();
			String fileName = getFirmwareFileName(mode);
			if (fileName != null) {
				fileName = "bl_" + fileName;
			}
			
			File blFile = null;
			if (fileName != null) {
				blFile = new File(settingsDir, fileName);
			}
			if (blFile != null && !blFile.exists()) {
				blFile = null;
			}
			if (blFile != null) {
				bootloaderFiles.add(blFile);
			}
		}
		return bootloaderFiles;
	}
	
	private String getFtpServer() {
		String ftpServer = DownloadFwMessages.FTP_SERVER;
		
		// Use the provided url for the server if any
		if (firmware.getModemURL() != null) {
			if (firmware.getModemURL().startsWith("ftp://")) {
				ftpServer = firmware.getModemURL().substring("ftp://".length());
			}
			// Chop off the path and the preceding separator
			ftpServer = trimSlashes(ftpServer);
			if (ftpServer.contains("/")) {
				ftpServer = ftpServer.substring(0, ftpServer.indexOf("/"));
			}
		} else {
			// Check if a user has specified a server
			if (FTPAddon.getCustomFirmwareFTPServer() != null && FTPAddon.getCustomFirmwareFTPServer().length() > 0) {
				ftpServer = FTPAddon.getCustomFirmwareFTPServer();
			}
		}
		
		return ftpServer;
	}
	
	private String getRemotePath() {
		String remotePath = new File(DownloadFwMessages.DIR_PATH_TO_DOWNLOAD, DownloadFwMessages.DIR_NAME_CELL_MODEM).getPath().replace("\\", "/");
		
		// Compute the relative path of this definition file starting from "radio_firmwares"
		if (firmware.getModemURL() != null) {
			String server = getFtpServer();
			String fullPath = firmware.getModemURL().replace("\\", "/");
			// The server is located with indexOf, so the path begins after the first place the
			// host string occurs anywhere in the URL.
			String relPath = fullPath.substring(fullPath.indexOf(server) + server.length());
			// Chop off the filename
			if (relPath.contains("/")) {
				relPath = relPath.substring(0, relPath.lastIndexOf("/"));
			}
			relPath = trimSlashes(relPath);
			remotePath = relPath;
		} else {
			String fullPath = firmware.getDefinitionFileLocation().replace("\\", "/");
			String relPath = fullPath.substring(getRadioFirmwaresRoot().length());
			// Chop off the filename
			if (relPath.contains("/")) {
				relPath = relPath.substring(0, relPath.lastIndexOf("/"));
			}
			relPath = trimSlashes(relPath);
			
			remotePath = remotePath + "/" + relPath;
		}
		
		return remotePath;
	}
	
	/**
	 * A modem URL yields its last path segment; otherwise the remote archive is expected to be
	 * named after the modem version with a .zip suffix.
	 */
	private String getRemoteFileName() {
		if (firmware.getModemURL() != null) {
			return firmware.getModemURL().substring(firmware.getModemURL().lastIndexOf("/") + 1);
		} else {
			return firmware.getModemVersion() + ".zip";
		}
	}
	
	/**
	 * Returns the definition path up to and including "radio_firmwares"; if that text is absent,
	 * indexOf gives -1 and the result is the first 14 characters.
	 */
	private String getRadioFirmwaresRoot() {
		String fullPath = firmware.getDefinitionFileLocation().replace("\\", "/");
		int idx = fullPath.indexOf("radio_firmwares") + "radio_firmwares".length();
		
		return fullPath.substring(0, idx);
	}
	
	/**
	 * Returns false on a failed connect or login after storing a message. The finally block always
	 * reports the connect share of 5 units, even when an exception escapes.
	 */
	private boolean connectToFtp() throws IOException {
		boolean success = false;
		try {
			int port = 21;
			try {
				// Falls back to port 21 when the configured port is not a number.
				port = Integer.parseInt(DownloadFwMessages.FTP_PORT);
			} catch (NumberFormatException e) {
				//swallow
			}
			
			String ftpServer = getFtpServer();
			
			// A custom server replaces the computed one here even when a modem URL is set, unlike
			// in getFtpServer().
			if (FTPAddon.getCustomFirmwareFTPServer() != null && FTPAddon.getCustomFirmwareFTPServer().length() > 0) {
				ftpServer = FTPAddon.getCustomFirmwareFTPServer();
			}
			
			XBeeAddon.debugPrint(String.format("Connecting to FTP server '%s:%s'", ftpServer, port));
			updater.beginMonitorSubTask(String.format("Connecting to FTP server '%s:%s'.", ftpServer, port), true);
			
			success = ftpConnection.connect(ftpServer, port, FTPAddon.getFTPFwConnectionTimeout(), FTPAddon.getFTPFwReadTimeout());
			if (!success) {
				String lastReply = ftpConnection.getLastFullServerReply();
				if (lastReply != null && lastReply.equals("Connection timeout")) {
					setLastError(
							  "Timeout while connecting to the server.\n"
							+ "The following system properties can be used to adjust the connect and read timeouts (in ms):\n"
							+ "   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n"
							+ "   com.pelviza.xctung.fw.readTimeout=<default:60000>\n"
						);
				} else {
					setLastError("Error while connecting to the server. Ensure that you have Internet connectivity.");
				}
			} else {
				success = ftpConnection.login(DownloadFwMessages.FTP_LOGIN, DownloadFwMessages.FTP_PASSWORD);
				if (!success) {
					String lastReply = ftpConnection.getLastFullServerReply();
					if (lastReply == null || lastReply.length() == 0) {
						setLastError("Error while logging in.");
					} else {
						setLastError(String.format("Error while logging in: %s", lastReply));
					}
				}
			}
		} finally {
			updater.monitorWorked((int) connectWork);
		}
		
		if (success) {
			updater.addLogLine(" [OK]");
		}
		return success;
	}
	
	/**
	 * Downloads the cellular modem firmware via HTTP or FTP and installs it next to the firmware definition file.
	 * @return false if download was not available or had failed.
	 */
	public final boolean download() {
		// Clearing the staging directory first keeps stale files from an earlier run from being
		// moved along with the new image.
		FileUtils.delete(firmwareDir);
		lastError = null;
		updater.beginMonitorTask("Downloading cellular modem firmware...", 100, false);
		// If an URL has been provided, try to download via HTTP download, otherwise download through FTP
		boolean success = false;
		if (firmware.getModemURL() != null
				&& (firmware.getModemURL().startsWith("http://") || firmware.getModemURL().startsWith("https://"))) {
			success = downloadFromHttp();
		} else {
			success = downloadFromFtp();
		}
		// Cleanup runs for success and failure alike, so only files already moved beside the
		// definition file survive.
		FileUtils.delete(firmwareDir);
		return success;
	}
	
	/**
	 * No progress is reported while the stream is copied; the monitor jumps only through the
	 * subtask and log lines.
	 */
	private boolean downloadFromHttp() {	
		String fileUrl = firmware.getModemURL();
		
		XBeeAddon.debugPrint("Downloading file '" + fileUrl + "' in '" + firmwareDir + "' directory...");
		updater.beginMonitorSubTask(String.format("Downloading file '%s'.", fileUrl), true);

		
		InputStream in = null;
		try {
			// Open a stream from the URL
			URL url = new URL(fileUrl);
			in = url.openStream();
			
			// Create the download directory
			firmwareDir.mkdirs();
			
			// Store it to a local file
			File destinationFile = new File(firmwareDir, fileUrl.substring(fileUrl.lastIndexOf("/")));
			// The substring keeps the leading slash, such as "/fw.zip", which File still resolves
			// as a child of the staging directory.
			Files.copy(in, Paths.get(destinationFile.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
			
			updater.addLogLine(" [OK]");
			
			// Unzip the downloaded modem firmware if needed
			if (!unzipIfNeeded(destinationFile)) {
				return false;
			}
			
			if (!moveFirmwareFiles()) {
				return false;
			}
		} catch (IOException e) {
			if (XBeeAddon.isDebugging()) {
				e.printStackTrace();
			}
			setLastError(String.format("Error downloading cellular modem firmware: %s", e.getMessage()));
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// Swallow.
				}
			}
		}
				
		return true;
	}
	
	/**
	 * Each call builds a fresh connection and callback, so the shared fields hold only the latest
	 * attempt.
	 */
	private boolean downloadFromFtp() {
		ftpConnection = new FtpConnection();
		ftpCallback = new FtpCallback(ftpProgressListener, downloadWork, "Listing cellular modem firmware", ftpConnection);
		ftpConnection.setUpdateCallBack(ftpCallback);
		
		remoteDirectory = new FtpFile(getRemotePath());

		File destinationFile = null;
		try {
			boolean success = connectToFtp();
			if (!success) {
				return false;
			}
			// The directory is listed before the file details are requested, and the listing is
			// reported to the callback under the "Listing" label.
			ftpConnection.getFileList(remoteDirectory, true);
			
			String remoteFileName = getRemoteFileName();
			XBeeAddon.debugPrint("Downloading file '" + remoteDirectory.getPath() + "/" + remoteFileName + "' in '" + firmwareDir + "' directory...");
			updater.beginMonitorSubTask(String.format("Downloading file '%s'.", remoteDirectory.getPath() + "/" + remoteFileName), true);
			
			FtpFile firmwareFile = new FtpFile(remoteDirectory, ftpConnection.getFileDetails(remoteDirectory.getPath(), remoteFileName));
			// A null name means the server returned no details for the requested file.
			if (firmwareFile.getName() == null) {
				setLastError(String.format("Remote file '%s' does not exist.", remoteDirectory.getPath() + "/" + remoteFileName));
				return false;
			} else {
				// The callback needs the total size to turn transferred bytes into percentages.
				ftpCallback.setTotalSize(firmwareFile.length());
				destinationFile = ftpConnection.downloadFile(firmwareFile, new File(firmwareDir.getAbsolutePath(), remoteFileName).getPath());
				// Sets the monitor to the full 100 units once the transfer completes.
				updater.monitorWorked((int) (connectWork + downloadWork));
				updater.addLogLine(" [OK]");
				// Unzip the downloaded modem firmware if needed
				if (!unzipIfNeeded(destinationFile)) {
					return false;
				}
				
				if (!moveFirmwareFiles()) {
					return false;
				}
			}
		} catch (UnknownHostException e) {
			if (XBeeAddon.isDebugging()) {
				e.printStackTrace();
			}
			setLastError(String.format("Error downloading cellular modem firmware: %s", e.getMessage()));
			return false;
		} catch (SocketTimeoutException e) {
			if (XBeeAddon.isDebugging()) {
				e.printStackTrace();
			}
			setLastError(
					String.format("Error downloading cellular modem firmware: %s",
							  "Timeout while connecting to the server.\n"
							+ "The following system properties can be used to adjust the connect and read timeouts (in ms):\n"
							+ "   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n"
							+ "   com.pelviza.xctung.fw.readTimeout=<default:60000>\n"));
			return false;
		} catch (IOException e) {
			if (XBeeAddon.isDebugging()) {
				e.printStackTrace();
			}
			setLastError(String.format("Error downloading cellular modem firmware: %s", e.getMessage()));
			return false;
		} finally {
			// Disconnects even when connecting failed or threw.
			ftpConnection.disconnect();
		}
		
		return true;
	}
	
	/**
	 * Only names ending in .zip, in any case, are extracted, into the archive's own directory;
	 * other files pass through untouched and count as success.
	 */
	private boolean unzipIfNeeded(File file) {
		if (file.getName().toLowerCase().endsWith(".zip")) {
			XBeeAddon.debugPrint("Unzipping file '" + file.getPath() + "' in '" + firmwareDir + "' directory...");
			updater.beginMonitorSubTask("Unzipping cellular modem firmware file.", true);
			ArrayList<File> extractedFiles = ZipUtils.unZip(file, file.getParentFile());
			// A null list is the extraction failure signal.
			if (extractedFiles == null) {
				setLastError(String.format("Error decompressing cellular modem firmware: %s", file.getAbsolutePath()));
				return false;
			} else {
				updater.addLogLine(" [OK]");
			}
		}
		return true;
	}
	
	/**
	 * Moves every top-level staging file except .zip and .txt ones, so extension-less files are
	 * moved too. It stops at the first failed move, leaving the files already moved in place.
	 */
	private boolean moveFirmwareFiles() {
		for (File object : FileUtils.listFiles(firmwareDir, null)) {
			if (object.isFile()) {
				int idx = object.getName().lastIndexOf('.');
				if (idx >= 0) {
					String extension = object.getName().substring(idx);
					if (extension.equalsIgnoreCase(".zip")) {
						continue;
					}
					if (extension.equalsIgnoreCase(".txt")) {
						continue;
					}
				}
				
				// Compute destination
				File settingsDir = new File(firmware.getDefinitionFileLocation()).getParentFile();
				File destinationFile = new File(settingsDir, object.getName());
				destinationFile.getParentFile().mkdirs();
				
				XBeeAddon.debugPrint(String.format("Moving file '%s' to '%s'", object.getPath(), destinationFile.getPath()));
				updater.beginMonitorSubTask(String.format("Installing cellular modem firmware in '%s'.", destinationFile.getPath()), true);
				
				try {
					// REPLACE_EXISTING overwrites an earlier image with the same name beside the
					// definition file.
					Files.move(object.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					if (XBeeAddon.isDebugging()) {
						e.printStackTrace();
					}
					setLastError(String.format("Error moving cellular modem firmware to '%s'", destinationFile.getPath()));
					return false;
				}
				
				updater.addLogLine(" [OK]");
			}
		}
		
		return true;
	}
	
	/**
	 * Removes at most one leading and one trailing slash: "//a//" becomes "/a/".
	 */
	private static String trimSlashes(String str) {
		String result = str;
		if (result.startsWith("/")) {
			result = result.substring(1);
		}
		if (result.endsWith("/")) {
			result = result.substring(0, result.lastIndexOf("/"));
		}
		return result;
	}
	
	/**
	 * The message is stored even when null or empty, but only a non-empty one is logged.
	 */
	private void setLastError(String errorMessage) {
		lastError = errorMessage;
		if (lastError != null && lastError.length() > 0) {
			XBeeAddon.debugPrint(lastError);
		}
	}
	
	/**
	 * Records the result of the last cellular firmware update response.
	 */
	void success(boolean success) {
		responseSuccess = success;
	}
	
	public final String getLastError() {
		return lastError;
	}
	
	/**
	 * Returns null whenever the modem version is missing, even if a modem URL is set. Only
	 * CELLULAR_3_LTE_M_ATT depends on the mode, giving .dof for USB and .bin otherwise. Unlisted
	 * hardware yields null.
	 */
	private String getFirmwareFileName(OperatingMode operatingMode) {
		if (firmware.getModemVersion() == null) {
			return null;
		}

		if (firmware.getModemURL() != null) {
			return firmware.getModemURL().substring(firmware.getModemURL().lastIndexOf("/") + 1);
		} else{
			String versionPrefix = firmware.getModemVersion();
			
			switch (getHardwareVersion()) {
			case CELLULAR_3G:
				return versionPrefix + ".fls";
			case CELLULAR_3_LTE_M_ATT:
				if (operatingMode == OperatingMode.USB) {
					return versionPrefix + ".dof";
				} else {
					return versionPrefix + ".bin";
				}
			case CELLULAR_3_CAT1_LTE_ATT:
			case CELLULAR_3_CAT1_LTE_VERIZON:
			case CELLULAR_CAT1_LTE_VERIZON:
				return versionPrefix + ".bin";
			case CELLULAR_LTE_ATT:
				return versionPrefix + ".pkg";
			default:
				break;
			}
			
			return null;
		}
	}
	
	
	private HardwareVersionEnum getHardwareVersion() {
		return resolveHardwareVersion(device, firmware);
	}	
	
	/**
	 * A connected device's reported value takes priority. Otherwise the firmware's hex string is
	 * parsed without its "0x" or "0X" prefix, so "0x4A" gives 74. Any exception, such as a null or
	 * non-hex value, gives ABANDONATED.
	 */
	private static HardwareVersionEnum resolveHardwareVersion(XBeeDevice device, XBeeFirmware firmware) {		
		HardwareVersionEnum hardwareVersion = null;
		try {
			if (device != null) {
				hardwareVersion = HardwareVersionEnum.get(device.getHardwareVersion().getValue());
			} else {
				hardwareVersion = HardwareVersionEnum.get(Integer.parseInt(firmware.getHardwareVersion().replace("0x", "").replace("0X", ""), 16));
			}
		} catch (Exception e) {
			hardwareVersion = HardwareVersionEnum.ABANDONATED;
		}
		
		return hardwareVersion;
	}
	
}
