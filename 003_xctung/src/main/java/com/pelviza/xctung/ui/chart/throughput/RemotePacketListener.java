package com.pelviza.xctung.ui.chart.throughput;

import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.packet.XBeePacket;

/**
 * Frames the remote device (in API mode) receives while the local device, in AT mode, sends the
 * payload; the first one ends the test step.
 */
final class RemotePacketListener implements XBeePacketReceiveListener {

	private ThroughputThread thread;

	RemotePacketListener(ThroughputThread thread) {
		this.thread = thread;
	}

	@Override
	public void packetReceived(XBeePacket packet) {
		synchronized (thread.rawLock) {
			thread.receivedPackets.add(packet);
			thread.rawLock.notify();
		}
	}
}
