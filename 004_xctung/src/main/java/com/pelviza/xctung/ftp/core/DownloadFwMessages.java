package com.pelviza.xctung.ftp.core;

import org.eclipse.osgi.util.NLS;

/**
 * Group of externally localized messages used to download the firmware files.
 */
public class DownloadFwMessages extends NLS {

	/**
	 * The default ftp server address. 
	 */
	public static String FTP_SERVER;
	/**
	 * The path to download the Firmware files. 
	 */
	public static String DIR_PATH_TO_DOWNLOAD;
	/**
	 * The Firmware folder's name of the ftp server. 
	 */
	public static String DIR_NAME_TO_DOWNLOAD;
	/**
	 * The bootloaders folder's name of the ftp server.
	 */
	public static String DIR_NAME_BOOTLOADERS;
	/**
	 * The cellular modem folder's name of the ftp server.
	 */
	public static String DIR_NAME_CELL_MODEM;
	/**
	 * The legacy firmware folder's name of the ftp server.
	 */
	public static String DIR_NAME_LEGACY_FW;
	/**
	 * The release notes folder's name of the ftp server.
	 */
	public static String DIR_NAME_RELEASE_NOTES;
	/**
	 * The default port of the ftpServer.
	 */
	public static String FTP_PORT;
	/**
	 * The ftp server login.
	 */
	public static String FTP_LOGIN;
	/**
	 * The ftp server password. 
	 */
	public static String FTP_PASSWORD;

	static {
		// initialize resource bundle
		NLS.initializeMessages(DownloadFwMessages.class.getName(), DownloadFwMessages.class);
	}
}
