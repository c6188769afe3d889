package com.pelviza.xctung.application.headless;

import com.pelviza.xctung.xbee.models.HeadlessLoggerInterface;

/**
 * This class is used to print messages in a consistent way when the application is
 * running in headless mode. 
 */
public class HeadlessLogger implements HeadlessLoggerInterface {

	/**
	 * The ID is printed in decimal, e.g. code 0x43 gives "[ERROR 67] ".
	 */
	private static String ERROR_FORMAT = "[ERROR %s] ";
	private static String ACTION_REQUIRED_PREFIX = "[ACTION REQUIRED] ";
	
	private boolean verbose = false;
	
	/**
	 * Class constructor. Instantiates a new <code>HeadlessLogger</code> with
	 * verbose set to false.
	 */
	public HeadlessLogger() {
		this(false);
	}

	/**
	 * Class constructor. Instantiates a new <code>HeadlessLogger</code> with
	 * the given information.
	 * 
	 * @param verbose Set to {@code true} to enable verbose, {@code false} otherwise.
	 */
	public HeadlessLogger(boolean verbose) {
		this.verbose = verbose;
	}
	
	/**
	 * @see HeadlessLoggerInterface#logError(ErrorCode, String)
	 */
	public void logError(ErrorCode errorCode, String message) {
		String text = String.format(ERROR_FORMAT, errorCode.getID());
		text += errorCode.getDescription();
		// Null or blank messages are left out, so the line ends at the description.
		if (message != null && message.trim().length() > 0)
			text += ": " + message;
		System.out.println(text);
	}
	
	/**
	 * @see HeadlessLoggerInterface#logText(String)
	 */
	public void logText(String text) {
		// Progress and detail text print only in verbose mode; errors and required actions always
		// print.
		if(verbose)
			System.out.print(text);
	}
	
	/**
	 * @see HeadlessLoggerInterface#logLine(String)
	 */
	public void logLine(String text) {
		if(verbose)
			System.out.println(text);
	}
	
	/**
	 * @see HeadlessLoggerInterface#logAction(String)
	 */
	public void logAction(String action) {
		System.out.println(ACTION_REQUIRED_PREFIX + action);
	}

	/**
	 * @see HeadlessLoggerInterface#setVerbose(boolean)
	 */
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * @see HeadlessLoggerInterface#isVerbose()
	 */
	public boolean isVerbose() {
		return verbose;
	}

	/**
	 * @see HeadlessLoggerInterface#logError(int, String)
	 */
	@Override
	public void logError(int code, String description) {
		// Codes 0 to 3 all map to FW_UPDATE_ERROR; any other code prints nothing.
		switch(code) {
		case 0:
				logError(ErrorCode.FW_UPDATE_ERROR, description);
			return;
		case 1:
			logError(ErrorCode.FW_UPDATE_ERROR, description);
			return;
		case 2:
			logError(ErrorCode.FW_UPDATE_ERROR, description);
			return;
		case 3:
			logError(ErrorCode.FW_UPDATE_ERROR, description);
			return;
		}
	}

}
