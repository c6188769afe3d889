package com.pelviza.xbee.listeners;

/**
 * Listener notified of the raw data a device sends in transparent mode.
 */
public interface XBeeRawReceiveListener {

	/**
	 * Called when data is received.
	 *
	 * @param data The received bytes.
	 */
	void dataReceived(byte[] data);
}
