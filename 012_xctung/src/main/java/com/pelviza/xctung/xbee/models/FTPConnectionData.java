package com.pelviza.xctung.xbee.models;

import java.util.Map;

import org.apache.commons.net.ftp.FTPFile;

import com.pelviza.xctung.ftp.core.FTPTransferCallback;

/**
 * State of one FTP connection kept by the {@link FtpConnectionManager}: the
 * server, the root directory, the files listed under it and the callback of
 * the running transfer.
 */
public class FTPConnectionData {

	// Variables.
	private String serverName;
	private String rootPath;

	private Map<String, FTPFile> ftpFiles;

	private boolean initialized = false;

	private FTPTransferCallback ftpTransferCallback;

	/**
	 * Class constructor. Instantiates a new {@code FTPConnectionData} with the
	 * given parameters.
	 * 
	 * @param serverName The name of the FTP server.
	 * @param rootPath The root path of the firmware files, {@code null} if not
	 *                 known yet.
	 */
	public FTPConnectionData(String serverName, String rootPath) {
		this.serverName = serverName;
		this.rootPath = rootPath;
	}

	/**
	 * Returns the name of the FTP server.
	 * 
	 * @return The name of the FTP server.
	 */
	public String getServerName() {
		return serverName;
	}

	/**
	 * Returns the root path of the firmware files.
	 * 
	 * @return The root path.
	 */
	public String getRootPath() {
		return rootPath;
	}

	/**
	 * Sets the root path of the firmware files.
	 * 
	 * @param rootPath The root path.
	 */
	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	/**
	 * Returns the files listed under the root path, by path.
	 * 
	 * @return The files listed.
	 */
	public Map<String, FTPFile> getFTPFiles() {
		return ftpFiles;
	}

	/**
	 * Sets the files listed under the root path.
	 * 
	 * @param ftpFiles The files listed, by path.
	 */
	public void setFTPFiles(Map<String, FTPFile> ftpFiles) {
		this.ftpFiles = ftpFiles;
	}

	/**
	 * Returns whether the files of the connection have been listed.
	 * 
	 * @return {@code true} if the files have been listed, {@code false}
	 *         otherwise.
	 */
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Sets whether the files of the connection have been listed.
	 * 
	 * @param initialized {@code true} if the files have been listed.
	 */
	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	/**
	 * Returns the callback of the running transfer.
	 * 
	 * @return The transfer callback.
	 */
	public FTPTransferCallback getFTPTransferCallback() {
		return ftpTransferCallback;
	}

	/**
	 * Sets the callback of the running transfer.
	 * 
	 * @param ftpTransferCallback The transfer callback.
	 */
	public void setFTPTransferCallback(FTPTransferCallback ftpTransferCallback) {
		this.ftpTransferCallback = ftpTransferCallback;
	}
}
