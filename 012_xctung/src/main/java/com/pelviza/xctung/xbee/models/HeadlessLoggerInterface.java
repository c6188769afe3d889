/*
 * Declares the logging callback for runs without a user interface; logError receives one of the
 * ACTION_ codes 0 to 3 naming the failed operation.
 */
package com.pelviza.xctung.xbee.models;

public interface HeadlessLoggerInterface {

	// Constants.
	public static final int ACTION_FW_UPDATE = 0;
	public static final int ACTION_LOAD_PROFILE = 1;
	public static final int ACTION_WRITE_SETTINGS = 2;
	public static final int ACTION_READ_SETTINGS = 3;

	public void logError(int action, String message);

	public void logText(String message);

	public void logLine(String lines);

	public void logAction(String action);
}
