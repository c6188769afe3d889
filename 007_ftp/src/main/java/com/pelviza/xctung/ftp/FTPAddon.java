package com.pelviza.xctung.ftp;

import com.pelviza.xctung.ftp.core.FTPPreferenceConstants;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.eclipse.core.runtime.Platform;

/**
 * FTP add-on bundle.
 * 
 */
public class FTPAddon {

	// Constants.
	public static final String ADDON_ID = "com.pelviza.xctung.ftp";
	
	/**
	 * Allows to specify a custom firmware server, mainly for development or 
	 * testing.
	 * <p>Format: '-ftpFirmwareServer=&lt;ftp_server&gt;' (without quotes).
	 */
	public static final String ARGUMENT_CUSTOM_FTP_FIRMWARE_SERVER = "-ftpFirmwareServer";
	
	private static final String TIMEOUT_SYSTEM_PROPS_MESSAGE = "The following system properties can be used to adjust the connect and read timeouts (in ms):\n" +
		"   " + FTPPreferenceConstants.PREF_FW_CONNECTION_TIMEOUT + "=<default:" + FTPPreferenceConstants.DEFAULT_FW_CONNECTION_TIMEOUT + ">\n" +
		"   " + FTPPreferenceConstants.PREF_FW_READ_TIMEOUT + "=<default:" + FTPPreferenceConstants.DEFAULT_FW_READ_TIMEOUT + ">\n";
	
	public static final String CONNECT_TIMEOUT_MESSAGE = "Timeout while connecting to the server.\n" + TIMEOUT_SYSTEM_PROPS_MESSAGE;
	
	public static final String READ_TIMEOUT_MESSAGE = "Timeout while reading.\n" + TIMEOUT_SYSTEM_PROPS_MESSAGE;

	// Variables.
	private static FTPAddon addon;
	private static boolean isDebugging = false;
	
	@PostConstruct
	public void init() {
		addon = this;
	}
	
	@PreDestroy
	public void destroy() {
		addon = null;
	}
	
	/**
	 * Returns the unique instance of this class.
	 * 
	 * @return The unique instance of this class.
	 */
	public static FTPAddon getDefault() {
		return addon;
	}
	
	// Public methods.
	
	/**
	 * Sets whether the FTP add-on is in debugging mode.
	 * 
	 * @param isDebugging
	 */
	public static void setDebugging(boolean isDebugging) {
		FTPAddon.isDebugging = isDebugging;
	}
	
	/**
	 * Retrieves whether the FTP add-on is in debug mode.
	 * 
	 * @return {@code true} if the add-on is in debugging mode, {@code false}
	 *         otherwise.
	 */
	public static boolean isDebugging() {
		return FTPAddon.isDebugging;
	}
	
	/**
	 * Prints the specified message if debugging mode is activated.
	 * 
	 * @param message
	 */
	public static void debugPrint(String message) {
		if (isDebugging)
			System.out.println(message);
	}

	/**
	 * Returns the path to a directory, appending the system directory 
	 * separator to the end of path, if needed.
	 * 
	 * @param path The original path.
	 * @return The path appending the OS directory separator to the end, if
	 *         needed.
	 */
	public static String completePath(String path) {
		String separator = System.getProperty("file.separator", "/");
		if (path != null && path.length() > 0 && !path.endsWith(separator))
			path = path + separator;
		return path;
	}
	
	/**
	 * Retrieves the firmware download connection timeout.
	 * 
	 * @return The firmware download connection timeout.
	 */
	public static int getFTPFwConnectionTimeout() {
		return new Integer(System.getProperty(FTPPreferenceConstants.PREF_FW_CONNECTION_TIMEOUT, FTPPreferenceConstants.DEFAULT_FW_CONNECTION_TIMEOUT + ""));
	}
	
	/**
	 * Retrieves the firmware download read timeout.
	 * 
	 * @return The firmware download read timeout.
	 */
	public static int getFTPFwReadTimeout() {
		return new Integer(System.getProperty(FTPPreferenceConstants.PREF_FW_READ_TIMEOUT, FTPPreferenceConstants.DEFAULT_FW_READ_TIMEOUT + ""));
	}
	
	/**
	 * Looks for a custom FTP server for firmware download. This is specified 
	 * by the user as an argument when launching the application.
	 * 
	 * @return The custom firmware FTP server, {@code null} if it is not 
	 *         specified.
	 */
	public static String getCustomFirmwareFTPServer() {
		String[] args = Platform.getCommandLineArgs();
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith(ARGUMENT_CUSTOM_FTP_FIRMWARE_SERVER)) {
				String[] tokens = args[i].split("=");
				if (tokens.length == 2)
					return tokens[1];
				return null;				
			}
		}
		
		return null;
	}
}
