package com.pelviza.xbee.listeners;

/**
 * Listener notified of the raw data written to a device in transparent mode.
 */
public interface XBeeRawSendListener {

	/**
	 * Called when data is sent.
	 *
	 * @param data The sent bytes.
	 */
	void dataSent(byte[] data);
}
