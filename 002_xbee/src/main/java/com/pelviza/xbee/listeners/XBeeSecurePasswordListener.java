package com.pelviza.xbee.listeners;

/**
 * Listener asked for a new password of a secure remote communication.
 */
public interface XBeeSecurePasswordListener {

	/**
	 * Returns a new password.
	 *
	 * @param timeout Time to answer in milliseconds.
	 *
	 * @return The password, {@code null} if none is given.
	 */
	String getNewPassword(int timeout);

	/**
	 * Returns a new password.
	 *
	 * @param timeout Time to answer in milliseconds.
	 * @param lastPassword The last password used.
	 *
	 * @return The password, {@code null} if none is given.
	 */
	String getNewPassword(int timeout, String lastPassword);
}
