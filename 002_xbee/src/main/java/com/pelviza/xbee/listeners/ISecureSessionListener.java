package com.pelviza.xbee.listeners;

import com.pelviza.xbee.models.XBee64BitAddress;

/**
 * Listener of the secure sessions opened with remote devices.
 */
public interface ISecureSessionListener {

	/**
	 * Returns the password of the secure session with the given device.
	 *
	 * @param address 64-bit address of the remote device.
	 * @param text Text to show to the user.
	 *
	 * @return The password, {@code null} to cancel.
	 */
	String getPassword(XBee64BitAddress address, String text);

	/**
	 * Called when a secure session could not be opened.
	 *
	 * @param message Error message.
	 */
	void secureSessionError(String message);

	/**
	 * Called when a secure session is opened.
	 *
	 * @param message Information message.
	 */
	void secureSessionStarted(String message);

	/**
	 * Called when a secure session ends.
	 *
	 * @param message Information message.
	 */
	void secureSessionTerminated(String message);
}
