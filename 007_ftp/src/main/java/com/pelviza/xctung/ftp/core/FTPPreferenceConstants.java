/*
 * Names the system properties that override the firmware download timeouts, with defaults in
 * milliseconds: 10 s to connect, 60 s to read.
 */
package com.pelviza.xctung.ftp.core;

public class FTPPreferenceConstants {
	public static final String PREF_FW_CONNECTION_TIMEOUT = "com.pelviza.xctung.fw.connectionTimeout";
	public static final String PREF_FW_READ_TIMEOUT = "com.pelviza.xctung.fw.readTimeout";
	public static final int DEFAULT_FW_CONNECTION_TIMEOUT = 10 * 1000;
	public static final int DEFAULT_FW_READ_TIMEOUT = 60 * 1000;
}
