/*
 * Holds the key for the remote firmware update timeout preference and its default value.
 */
package com.pelviza.xctung.xbee.ui.preferences;

public class PreferenceConstants {
	// XBee Support preference constants.
	public static final String PREF_REMOTE_FW_UPDATE_TIMEOUT = "remoteFWUpdateTimeout";
	public static final int DEFAULT_REMOTE_FW_UPDATE_TIMEOUT = 20000;
}
