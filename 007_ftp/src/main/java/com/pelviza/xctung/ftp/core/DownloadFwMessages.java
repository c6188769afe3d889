/*
 * Holds the FTP firmware repository settings (server, port, login, password and directory names)
 * as public static strings that Eclipse NLS fills when the class loads.
 */
package com.pelviza.xctung.ftp.core;

import org.eclipse.osgi.util.NLS;

public class DownloadFwMessages extends NLS {
	
	// FTP fw repository paths.
	public static String FTP_SERVER;
	public static String DIR_PATH_TO_DOWNLOAD;
	public static String DIR_PATH_XSTUDIO;
	public static String DIR_NAME_TO_DOWNLOAD;
	public static String DIR_NAME_BOOTLOADERS;
	public static String DIR_NAME_CELL_MODEM;
	public static String DIR_NAME_LEGACY_FW;
	public static String DIR_NAME_RELEASE_NOTES;
	public static String DIR_NAME_REG_FIRMWARE;
	public static String DIR_NAME_REG_RELEASE_NOTES;
	public static String FTP_PORT;
	public static String FTP_LOGIN;
	public static String FTP_PASSWORD;
	
	static {
		// NLS reads the properties bundle named after this class and assigns each key to the
		// static field of the same name, so field names must match the bundle keys.
		NLS.initializeMessages(DownloadFwMessages.class.getName(), DownloadFwMessages.class);
	}
}
