package com.pelviza.xctung.ui.chart.throughput;

import com.pelviza.xbee.listeners.XBeeRawReceiveListener;

/**
 * Data the remote device (in AT mode) receives while the local device sends the payload; the step
 * ends when the whole payload has arrived.
 */
final class RawReceiveListener implements XBeeRawReceiveListener {

	private ThroughputThread thread;

	RawReceiveListener(ThroughputThread thread) {
		this.thread = thread;
	}

	@Override
	public void dataReceived(byte[] data) {
		synchronized (thread.rawLock) {
			for (byte b : data)
				thread.receivedPackets.add(b);
			if (thread.receivedPackets.size() >= thread.payload.length)
				thread.rawLock.notify();
		}
	}
}
