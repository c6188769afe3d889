package com.pelviza.xctung.ui.chart.throughput;

import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.XBeeTransmitStatus;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.ExplicitRxIndicatorPacket;
import com.pelviza.xbee.packet.common.ReceivePacket;
import com.pelviza.xbee.packet.common.TransmitStatusPacket;
import com.pelviza.xbee.packet.raw.RX16Packet;
import com.pelviza.xbee.packet.raw.RX64Packet;
import com.pelviza.xbee.packet.raw.TXStatusPacket;

/**
 * Frames the local device receives during an API throughput test: the transmit status of the
 * frame sent counts it as sent and ends a unidirectional test step, the data echoed by the remote
 * device ends a bidirectional one.
 */
final class ThroughputPacketListener implements XBeePacketReceiveListener {

	private ThroughputThread thread;

	ThroughputPacketListener(ThroughputThread thread) {
		this.thread = thread;
	}

	@Override
	public void packetReceived(XBeePacket packet) {
		XBeeTransmitStatus status = null;
		if (packet instanceof TransmitStatusPacket && ((TransmitStatusPacket)packet).getFrameID() == thread.frameId)
			status = ((TransmitStatusPacket)packet).getDeliveryStatus();
		else if (packet instanceof TXStatusPacket && ((TXStatusPacket)packet).getFrameID() == thread.frameId)
			status = ((TXStatusPacket)packet).getStatus();
		boolean unidirectional = thread.testType == 0 || thread.testType == 3 || thread.testType == 4;
		if (status != null) {
			// The status tells the frame has left the module, as the AT test counts each send.
			thread.notifyPacketSent();
			if (status == XBeeTransmitStatus.SUCCESS)
				ThroughputThread.setPacketReceived(thread, true);
			// A unidirectional step ends with its status; a failed bidirectional one too.
			if (!unidirectional && status == XBeeTransmitStatus.SUCCESS)
				return;
		} else if (packet instanceof ReceivePacket || packet instanceof ExplicitRxIndicatorPacket
				|| packet instanceof RX64Packet || packet instanceof RX16Packet) {
			if (unidirectional)
				return;
			ThroughputThread.setRawPacketReceived(thread, true);
		} else
			return;
		synchronized (thread.packetLock) {
			thread.packetLock.notify();
		}
	}
}
