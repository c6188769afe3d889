package com.pelviza.xctung.xbee.ui.preferences;

/**
 * The key strings are the names under which values are saved. Renaming one leaves values saved
 * under the old name unread.
 */
public class PreferenceConstants {
	
	/*
	 * Firmware Update properties constants.
	 */
	public static final String PREF_REMOTE_FW_UPDATE_TIMEOUT = "remoteFWUpdateTimeout";
	public static final String PREF_MODEM_FW_UPDATE_TIMEOUT = "modemFWUpdateTimeout";
	public static final String PREF_SHOW_WARNING_MODEM_FW_UPDATE = "showWarningModemFWUpdate";
	public static final String PREF_MODEM_INIT_TIME = "modemInitTime";
	public static final String PREF_SHOW_DIALOG_CELL_USB_UPDATE = "showDialogCellUsbUpdate";
	
	/*
	 * XBee properties constants.
	 */
	public static final String PREF_XBEE_AUTO_RESET = "xbeeAutoReset";

	/*
	 * Firmware Update properties default values constants.
	 * All timeout and initialization values are in milliseconds.
	 */
	public static final int DEFAULT_REMOTE_FW_UPDATE_TIMEOUT = 20000; // 20 seconds.
	/**
	 * All three int defaults lie inside the page's 500 to 240000 ms range, so the defaults pass
	 * its validation.
	 */
	public static final int DEFAULT_MODEM_FW_UPDATE_TIMEOUT = 120000; // 2 minutes.
	public static final boolean DEFAULT_SHOW_WARNING_MODEM_FW_UPDATE = true;
	public static final int DEFAULT_MODEM_INIT_TIME = 60000; // 1 minute.
	public static final boolean DEFAULT_SHOW_DIALOG_CELL_USB_UPDATE = true;
	
	/*
	 * XBee properties default values constants.
	 */
	public static final boolean DEFAULT_XBEE_AUTO_RESET = true;
}
