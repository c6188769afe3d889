package com.pelviza.xbee.listeners;

import com.pelviza.xbee.packet.XBeePacket;

/**
 * Listener notified of every API frame a device receives.
 */
public interface XBeePacketReceiveListener {

	/**
	 * Called when a frame is received.
	 *
	 * @param packet The received frame.
	 */
	void packetReceived(XBeePacket packet);
}
