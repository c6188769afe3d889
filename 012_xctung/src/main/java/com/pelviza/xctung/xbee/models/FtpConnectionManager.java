package com.pelviza.xctung.xbee.models;

import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.ftp.FTPAddon;
import com.pelviza.xctung.ftp.core.DownloadFwMessages;
import com.pelviza.xctung.ftp.core.FTPTransferCallback;
import com.pelviza.xctung.ftp.listeners.IFTPProgressListener;
import com.pelviza.xctung.ftp.utils.FTPUtils;
import com.pelviza.xctung.xbee.XBeeAddon;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Utility class to manage the default FTP connection and retrieve
 * firmware files from said FTP connection.
 */
public class FtpConnectionManager {

	// Constants.
	private static final String FTP_PREFIX = "ftp://";
	private static final String ERROR_CONNECTING = "Error while connecting to the server. Ensure that you have Internet connectivity.";
	private static final String ERROR_LOGGING_IN = "Error while logging in.";
	private static final String ERROR_LOGGING_IN_EXTENDED = "Error while logging in: %s";
	private static final String ERROR_LISTING_FILES = "Error listing server files: %s";

	/**
	 * Shared by all instances and resolved once from java.io.tmpdir.
	 */
	private static final File MODEM_FW_TEMP_DIR = new File(System.getProperty("java.io.tmpdir"),"xctung/modem_fw");

	private FTPSClient defaultFtpsConnection;
	
	/*
	 * Maps the firmware instances to its matching FTPS connection instances, of type FTPSClient.
	 * Use a Map to be able to map several firmwares to one connection.
	 */
	private Map<XBeeFirmware, FTPSClient> fwConnections = new HashMap<XBeeFirmware, FTPSClient>();
	
	private Map<FTPSClient, FTPConnectionData> connections = new HashMap<FTPSClient, FTPConnectionData>();
		
	
	/**
	 * Constructs the FTP connection manager associated to the default 
	 * FTP server.
	 */
	public FtpConnectionManager() {
		this.defaultFtpsConnection = new FTPSClient();
		// Turns off commons-net's check that the data connection comes from the same host as the
		// control connection. The constructor registers this client so getFwConnection's fallback
		// always has connection data.
		defaultFtpsConnection.setRemoteVerificationEnabled(false);
		addConnection(defaultFtpsConnection, getDefaultFTPServer(), getDefaultDownloadPath());
	}

	/**
	 * Initializes the default connection associated to the default 
	 * FTP server address and directory.
	 * 
	 * @see #initConnection(XBeeFirmware, IProgressMonitor)
	 */
	public void initDefaultConnection(IProgressMonitor monitor) throws IOException {
		// A null firmware resolves to the default server and path. It matches the constructor's
		// connection while the custom server is unchanged; otherwise a separate client is created
		// and mapped under the null key.
		initConnection(null, monitor);
	}

	/**
	 * Initializes the connection associated to the given firmware: connects,
	 * reads the server contents and disconnects.
	 * 
	 * @param firmware Firmware whose connection is initialized, or <code>null</code> for the default one
	 * @param monitor Instance of the IProgressMonitor to inform users of progress
	 * @throws IOException
	 */
	public void initConnection(XBeeFirmware firmware, IProgressMonitor monitor) throws IOException {
		try {
			if (monitor != null)
				monitor.subTask("Connecting to server...");
			String errorConnecting = connect(firmware);
			if (monitor != null)
				monitor.worked(1);
			if (errorConnecting != null)
				throw new IOException(errorConnecting);
			if (monitor != null) {
				monitor.subTask("Reading resources...");
				monitor.worked(1);
			}
			String errorReading = readFtpContents(firmware);
			if (monitor != null)
				monitor.worked(1);
			if (errorReading != null)
				throw new IOException(errorReading);
		} finally {
			// Runs even after a failed connect or read, so the client is never left open. Errors
			// while closing are only printed.
			disconnect(firmware);
			// Each call reports four units of work when everything succeeds, but only two when
			// connecting fails, so callers should size the monitor for four.
			if (monitor != null) {
				if (monitor != null)
					monitor.subTask("Disconnecting from server...");
				monitor.worked(1);
			}
		}
	}

	/**
	 * Retrieves the default FTP connection associated with the default 
	 * FTP server.
	 * 
	 * @return Default FTP connection.
	 */
	public FTPSClient getDefaultFtpConnection() {
		return defaultFtpsConnection;
	}

	/**
	 * Returns the transfer callback registered for the given client.
	 * 
	 * @param client
	 * @return
	 */
	public FTPTransferCallback getFtpCallback(FTPSClient client) {
		// The client must be one registered in this manager, or this throws NullPointerException.
		return connections.get(client).getFTPTransferCallback();
	}

	/**
	 * Saves the given connection in the internal connections structure.
	 * @param client
	 * @param serverName
	 * @param rootPath
	 */
	private void addConnection(FTPSClient client, String serverName, String rootPath) {
		// The first registration wins; calling again never resets the stored data or its
		// initialized state.
		if (connections.containsKey(client))
			return;
		
		FTPConnectionData data = new FTPConnectionData(serverName, rootPath);
		connections.put(client, data);
	}

	/**
	 * Links the given firmware to an existing connection, or to a new one
	 * if none matches.
	 *
	 * In order to distinguish between 2 different connections, we check:
	 * <ol>
	 *  <li>The server name (even if it's the same machine, 2 different names - IPs will result in not linking the
	 *      connection to the same connection instance)
	 *  <li>The root path provided
	 * </ol>
	 *  
	 */
	public void addFwConnection(XBeeFirmware firmware) {
		FTPSClient client = null;
		String serverName = null;
		String rootPath = null;
		String serverNameToAdd = getFTPServer(firmware);
		String rootPathToAdd = getDownloadPath(firmware);

		// Connection matching the provided firmware, if any.
		FTPSClient fwConnection = null;
		// Search in the existing connections if the given firmware can be linked to one
		// of them.
		Iterator<FTPSClient> connectionsI = connections.keySet().iterator();
		while (connectionsI.hasNext()) {
			client = connectionsI.next();
			FTPConnectionData fcd = connections.get(client);
			serverName = fcd.getServerName();
			rootPath = fcd.getRootPath();
			// Both the server name and the root path must be equal as strings. Different names for
			// the same host get separate clients.
			if (serverName.equals(serverNameToAdd) && rootPath.equals(rootPathToAdd)) {
				// We have found the connection associated to that download path
				fwConnection = client;
				break;
			}
		}
		if (fwConnection == null) {
			// Add a new entry
			FTPSClient defaultConnection = new FTPSClient();
			defaultConnection.setRemoteVerificationEnabled(false);
			addConnection(defaultConnection, serverNameToAdd, rootPathToAdd);
			fwConnections.put(firmware, defaultConnection);
		} else {
			fwConnections.put(firmware, fwConnection);
		}
	}

	/**
	 * Retrieve the client currently associated to the provided firmware.
	 * If there is no connection associated to the firmware yet, return
	 * the default connection.
	 *  
	 * @param firmware
	 * @return
	 */
	public FTPSClient getFwConnection(XBeeFirmware firmware) {
		// The firmware is a HashMap key, so lookups go through its equals and hashCode. A miss
		// creates and stores a mapping as a side effect.
		FTPSClient client = fwConnections.get(firmware);
		if (client == null) {
			// Try to map the firmware to one existing connection materialized with an FTPConnectionData
			addFwConnection(firmware);
			client = fwConnections.get(firmware);
		}
		if (client == null)
			return defaultFtpsConnection;
		return client;
	}
	
	private String getDefaultFTPServer() {
		return getFTPServer(null);
	}

	public String getFTPServer(XBeeFirmware firmware) {
		String serverName = DownloadFwMessages.FTP_SERVER;
		if (firmware != null && firmware.getModemURL() != null) {
			if (firmware.getModemURL().startsWith(FTP_PREFIX)) {
				// For the FTP prefix followed by srv/a/b/f.zip, stripping the prefix and cutting
				// at the first slash gives srv. When the modem URL lacks the prefix, the default
				// server name is kept, though it is still trimmed and cut. The custom server
				// applies only when there is no firmware URL.
				serverName = firmware.getModemURL().substring(FTP_PREFIX.length());
			}

			// Extract only the server name.
			serverName = trimPathSeparators(serverName);
			if (serverName.contains("/"))
				serverName = serverName.substring(0,serverName.indexOf("/"));			
		} else {
			// Use the custom server name, if configured.
			if (FTPAddon.getCustomFirmwareFTPServer() != null 
					&& FTPAddon.getCustomFirmwareFTPServer().length() > 0)
				serverName = FTPAddon.getCustomFirmwareFTPServer();
		}
		return serverName;
	}

	/**
	 * Returns the default download path.
	 * 
	 * @return
	 */
	private String getDefaultDownloadPath() {
		File fileDir = new File(XBeeAddon.isXBeeStudioDerived() ? DownloadFwMessages.DIR_PATH_XSTUDIO : DownloadFwMessages.DIR_PATH_TO_DOWNLOAD, DownloadFwMessages.DIR_NAME_CELL_MODEM);
		// Converts backslashes so a Windows-style path such as a\b becomes the FTP form a/b.
		return fileDir.getPath().replace("\\", "/");
	}

	public String getDownloadPath(XBeeFirmware firmware) {
		String fwDirectory = getDefaultDownloadPath();
		if (firmware != null && firmware.getModemURL() != null) {
			String serverName = getFTPServer(firmware);
			String fwPath = firmware.getModemURL().replace("\\", "/");
			// Takes what follows the server name in the URL, then drops the file name. For a modem
			// URL of the FTP prefix followed by srv/a/b/f.zip, the server is srv, this gives
			// /a/b/f.zip, the cut gives /a/b, and trimming gives a/b.
			String path = fwPath.substring(fwPath.indexOf(serverName) + serverName.length());
			if (path.contains("/"))
				path = path.substring(0,path.lastIndexOf("/"));
			fwDirectory = trimPathSeparators(path);
		}
		return fwDirectory;
	}

	/**
	 * Removes at most one leading and one trailing slash: /a/b/ gives a/b, but //x// gives /x/.
	 */
	private String trimPathSeparators(String path) {
		String newPath = path;
		// Remove the possible starting slash.
		if (newPath.startsWith("/"))
			newPath = newPath.substring(1);
		// Remove the possible trailing slash.
		if (newPath.endsWith("/"))
			newPath = newPath.substring(0, newPath.lastIndexOf("/"));
		return newPath;
	}
	
	/**
	 * Returns the configured FTP port, or 21 if it is not a valid number.
	 * @return connection port
	 */
	public int getConnectionPort() {
		// Falls back to 21, the standard FTP control port, when FTP_PORT is not an integer.
		int port = 21;
		try {
			port = Integer.parseInt(DownloadFwMessages.FTP_PORT);
		}
		catch(NumberFormatException nfe) {
			port = 21;
		}
		return port;
	}
	
	public String[] getFileNames(XBeeFirmware firmware) {
		FTPSClient client = getFwConnection(firmware);
		FTPConnectionData data = connections.get(client);
		// Lazy initialization. On failure this returns null instead of throwing, so callers must
		// handle null.
		if (!data.isInitialized()) {
			// The connection data has not been populated yet --
			// initialize the connection (connect, log in and read data).
			try {
				initConnection(firmware, null);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		String rootPath = data.getRootPath();
		Map<String, FTPFile> ftpFiles = data.getFTPFiles();
		return getFileNames(firmware, rootPath, ftpFiles);
	}
	
	/**
	 * Returns the names of the files associated to the provided firmware.
	 * @param firmware
	 * @param rootPath
	 * @param ftpFiles
	 * @return
	 */
	public String[] getFileNames(XBeeFirmware firmware, String rootPath, Map<String, FTPFile> ftpFiles) {
		List<String> names = new ArrayList<String>();
		if (firmware.isModemVersionInRegexFormat()) {
			Pattern pattern = Pattern.compile(firmware.getModemVersion());
			for (String filePath : ftpFiles.keySet()) {
				FTPFile file = ftpFiles.get(filePath);
				String name = FTPUtils.getNameWithoutExtension(file.getName());
				if (!file.isDirectory()) {
					// Add file only if matches the regex given
					// and is under the folder associated with the modem hw mapped to this application.
					if (filePath.contains("/"+firmware.getCategoryFolderName()+"/") && pattern.matcher(name).matches())
						names.add(name);
				}
			}
			
		} else {
			// A plain version is returned as the only name without checking the server.
			names.add(firmware.getModemVersion());
		}
		// Order names from higher to lower
		Collections.sort(names);
		Collections.reverse(names);
		
		return names.toArray(new String[names.size()]);
	}
	
	/**
	 * Validates if a file exists in the FTP server.
	 * 
	 * @param firmware
	 * @param fileName
	 * @return <code>true</code> Exists. Otherwise, <code>false</code>.
	 */
	public boolean fileExistsInServer(XBeeFirmware firmware, String fileName, boolean patternEnabled) {
		FTPSClient client = getFwConnection(firmware);
		FTPConnectionData data = connections.get(client);
		// The four-argument overload ignores its third argument and takes the root path from the
		// connection data.
		FTPFile ftpFile = getFileByName(firmware, fileName, data.getRootPath(), patternEnabled);
		if (ftpFile != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Retrieves the FTP file from FTP server with the specified name (version).
	 * 
	 * @param fwVersion
	 * @return FTP file if exists, <code>null</code> otherwise.
	 */
	public FTPFile getFileByName(XBeeFirmware firmware, String fwVersion, String modemHardwareValue, boolean isRegexVersion) {
		FTPSClient client = getFwConnection(firmware);
		FTPConnectionData data = connections.get(client);
		if (!data.isInitialized()) {
			// The connection data has not been populated yet --
			// initialize the connection (connect, log in and read data).
			try {
				initConnection(firmware, null);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		FTPFile ftpFile = getFileByName(firmware, fwVersion, data.getRootPath(), data.getFTPFiles(), isRegexVersion);
		return ftpFile;
	}
	
	/**
	 * Retrieves the FTP file from FTP server with the specified name (version) and root path.
	 * 
	 * @param fwVersion
	 * @param rootPath
	 * @param ftpFiles 
	 * @return FTP file if exists, <code>null</code> otherwise.
	 */
	public FTPFile getFileByName(XBeeFirmware firmware, String fwVersion, String rootPath, Map<String, FTPFile> ftpFiles, boolean isRegexVersion) {
		if (rootPath == null || ftpFiles == null)
			return null;

		// The version is compiled even in non-regex mode, so a plain version string that is not a
		// valid regex throws PatternSyntaxException here.
		Pattern pattern = Pattern.compile(fwVersion);
		// Returns the first match in the listing map's iteration order.
		for (String filePath : ftpFiles.keySet()) {
			FTPFile ftpFile = ftpFiles.get(filePath);
			if (!ftpFile.isDirectory()) {
				// Consider the file only if it's under the wanted folder (may contain files with same name for different hw)
				if (!filePath.contains(firmware.getCategoryFolderName()))
					continue;
				// Consider the file only if it's a ZIP file
				if (!ftpFile.getName().contains(".zip"))
					continue;

				if (isRegexVersion && pattern.matcher(FTPUtils.getNameWithoutExtension(ftpFile.getName())).matches()	) {
					return ftpFile;
				} else if (!isRegexVersion && ftpFile.getName().contains(fwVersion)) {
					return ftpFile;
				}
			}
		}

		return null;
	}
	
	/**
	 * Retrieves the path of the FTP file with the specified name (version).
	 * @param firmware
	 * @param fwVersion
	 * @param isRegexVersion
	 * @return
	 */
	public String getPathByName(XBeeFirmware firmware, String fwVersion, String modemHardwareValue, boolean isRegexVersion) {
		FTPSClient client = getFwConnection(firmware);
		FTPConnectionData data = connections.get(client);
		if (!data.isInitialized()) {
			// The connection data has not been populated yet --
			// initialize the connection (connect, log in and read data).
			try {
				initConnection(firmware, null);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		String filePath = getPathByName(firmware, fwVersion, data.getRootPath(), data.getFTPFiles(), isRegexVersion);
		return filePath;
	}

	public String getPathByName(XBeeFirmware firmware, String fwVersion, String rootPath, Map<String, FTPFile> ftpFiles, boolean isRegexVersion) {
		if (rootPath == null || ftpFiles == null)
			return null;

		Pattern pattern = Pattern.compile(fwVersion);
		for (String filePath : ftpFiles.keySet()) {
			FTPFile ftpFile = ftpFiles.get(filePath);
			if (!ftpFile.isDirectory()) {
				// Consider the file only if it's under the wanted folder (may contain files with same name for different hw)
				if (!filePath.contains(firmware.getCategoryFolderName()))
					continue;
				// Consider the file only if it's a ZIP file
				if (!ftpFile.getName().contains(".zip"))
					continue;

				if (isRegexVersion && pattern.matcher(FTPUtils.getNameWithoutExtension(ftpFile.getName())).matches()) {
					return filePath;
				} else if (!isRegexVersion && ftpFile.getName().contains(fwVersion)) {
					return filePath;
				}
			}
		}

		return null;
	}
	
	/**
	 * Connects to the FTP server associated to the given firmware.
	 * 
	 * <p>This function first connects, then enters the local passive mode,
	 * then signs in and finally configures the binary file type. If there are
	 * no errors, then <code>null</code> is returned, otherwise the specific
	 * error message.</p>
	 * 
	 * @param firmware Firmware whose connection is used.
	 * @return Error message or null if connected correctly.
	 * @throws UnknownHostException
	 * @throws SocketTimeoutException
	 * @throws IOException
	 */
	public String connect(XBeeFirmware firmware) throws UnknownHostException, SocketTimeoutException, IOException {
		FTPSClient client = getFwConnection(firmware);
		String serverName = connections.get(client).getServerName();
		int port = getConnectionPort();

		XBeeAddon.debugPrint(String.format("Connecting to FTP server '%s:%s'", serverName, port));
		try {
			client.connect(serverName, port);
			int reply = client.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				// If the reply text is not valid, return general error.
				String message = client.getReplyString();
				if (message == null || message.length() == 0)
					message = ERROR_CONNECTING;
				// Closing after a rejected greeting leaves the client free to connect again.
				client.disconnect();
				return message;
			}

			// Enter local passive mode.
			client.enterLocalPassiveMode();

			// Sign in.
			if(!client.login(DownloadFwMessages.FTP_LOGIN, DownloadFwMessages.FTP_PASSWORD)) {
				// If the reply text is not valid, return general error.
				String message = client.getReplyString();
				if (message == null || message.length() == 0)
					message = ERROR_LOGGING_IN;
				else
					message = String.format(ERROR_LOGGING_IN_EXTENDED,message);
				
				// Login failure returns without disconnecting; initConnection's finally block
				// closes the session.
				return message;
			}
			// Binary mode keeps zip bytes from being altered by ASCII line-ending conversion.
			client.setFileType(FTPSClient.BINARY_FILE_TYPE);

			return null;
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is a subclass of IOException, so this catch has to stay
			// before the general one or the timeout hint would never be returned.
			return "Timeout while connecting to the server.\n"
					+"The following system properties can be used to adjust the connect and read timeouts (in ms):\n"
					+"   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n"
					+"   com.pelviza.xctung.fw.readTimeout=<default:60000>\n";
		} catch(IOException e) {
			return e.getMessage();
		}
	}
	
	/**
	 * Disconnects the FTP client associated to the given firmware.
	 * 
	 * @param firmware Firmware whose connection is closed.
	 */
	public void disconnect(XBeeFirmware firmware) {
		disconnect(getFwConnection(firmware));
	}

	/**
	 * Logs out and disconnects the given FTP client.
	 * 
	 * @param client
	 */
	public void disconnect(FTPSClient client) {
		try {
			try {
				client.logout();
			} finally {
				client.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers a new transfer callback for the given client.
	 * 
	 * @param client
	 */
	public void setFtpCallback(FTPSClient client, IFTPProgressListener listener, double totalSize) {
		FTPConnectionData data = connections.get(client);
		// Throws NullPointerException if the client is not registered. Call this before
		// downloadFile, which reads the callback back through getFtpCallback.
		FTPTransferCallback ftpCallback = new FTPTransferCallback(client, totalSize, listener);
		data.setFTPTransferCallback(ftpCallback);
		client.setCopyStreamListener(ftpCallback);
	}

	/**
	 * Reads the contents of the connection associated to the given firmware.
	 * @param firmware
	 * @return <code>null</code> if files were read successfully, or the error message otherwise.
	 */
	public String readFtpContents(XBeeFirmware firmware) {
		try {
			// Read current FTP contents at selected location.
			FTPSClient fwConnection = getFwConnection(firmware);
			FTPConnectionData data = connections.get(fwConnection);
			if (!data.isInitialized()) {
				// The connection data has not been populated yet --
				// retrieve root path and all FTP files
				String rootPath = data.getRootPath();
				// The root path is null only when connection data was created without one; the
				// firmware's download path is then stored.
				if (rootPath == null) {
					// The FtpConnectionData has been created, but its root path is not yet set.
					// Set the default one extracted from the firmware. 
					rootPath = getDownloadPath(firmware);
					data.setRootPath(rootPath);
				}
				data.setFTPFiles(FTPUtils.listDirectory(fwConnection, rootPath, true));
				// The flag is set only after a successful listing, so a failed read leaves the
				// data uninitialized and the next call lists again. Once set, the cached listing
				// is never refreshed.
				data.setInitialized(true);
			}
		} catch (IOException e) {
			if(XBeeAddon.isDebugging())
				e.printStackTrace();
			return String.format(ERROR_LISTING_FILES, e.getMessage());
		}
		return null;
	}

	/**
	 * Downloads the given file from the FTP server
	 * to the temporary XBee modem firmware directory.
	 * 
	 * @param firmware Firmware whose connection is used.
	 * @param filePath Path of the file to download.
	 * @throws IOException
	 */
	public File downloadFile(XBeeFirmware firmware, String filePath) throws IOException {
		FTPSClient client = getFwConnection(firmware);
		// Keeps the part after the last slash: a/b/f.zip gives f.zip. A path with no slash is used
		// whole.
		String filename = filePath.substring(filePath.lastIndexOf("/") + 1);
		XBeeAddon.debugPrint("Downloading file '"+filePath+"' in '"+MODEM_FW_TEMP_DIR+"' directory...");
		File downloadedFile = FTPUtils.downloadFile(client, filePath, new File(MODEM_FW_TEMP_DIR.getAbsolutePath(),filename).getPath(), 
													getFtpCallback(client));
		return downloadedFile;
	}
	
	public FTPSClient getSavedConnection(XBeeFirmware firmware) {
		// Unlike getFwConnection, this never creates a mapping and returns null for an unmapped
		// firmware.
		return fwConnections.get(firmware);
	}

	public boolean isConnectionInitialized(XBeeFirmware firmware) {
		// getFwConnection may create a mapping as a side effect.
		FTPSClient client = getFwConnection(firmware);
		if (client != null) {
			return connections.get(client).isInitialized();
		}
		return false;
	}
	
	public String getRootPath(XBeeFirmware firmware) {
		FTPSClient client = getFwConnection(firmware);
		if (client != null) {
			return connections.get(client).getRootPath();
		}
		return null;
	}
}
