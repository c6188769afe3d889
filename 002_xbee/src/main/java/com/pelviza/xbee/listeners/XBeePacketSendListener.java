package com.pelviza.xbee.listeners;

import com.pelviza.xbee.packet.XBeePacket;

/**
 * Listener notified of every API frame sent to a device.
 */
public interface XBeePacketSendListener {

	/**
	 * Called when a frame is sent.
	 *
	 * @param packet The sent frame.
	 */
	void packetSent(XBeePacket packet);
}
