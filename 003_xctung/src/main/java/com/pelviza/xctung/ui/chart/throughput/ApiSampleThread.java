package com.pelviza.xctung.ui.chart.throughput;

import java.util.ArrayList;

/**
 * Reports the sample of a throughput step received by the remote device: it succeeded if the
 * remote device received the payload (the bytes of it in AT mode, a frame in API mode).
 */
final class ApiSampleThread extends Thread {

	private ThroughputThread thread;
	private final ArrayList received;
	private final long sendTime;
	private final long receiveTime;

	ApiSampleThread(ThroughputThread thread, ArrayList received, long sendTime, long receiveTime) {
		this.thread = thread;
		this.received = received;
		this.sendTime = sendTime;
		this.receiveTime = receiveTime;
	}

	@Override
	public void run() {
		synchronized (thread.rawLock) {
			if (!received.isEmpty() && received.get(0) instanceof Byte) {
				boolean equal = received.size() == thread.payload.length;
				for (int i = 0; equal && i < received.size(); i++)
					equal = (Byte)received.get(i) == thread.payload[i];
				thread.rawMode = equal;
			} else
				thread.rawMode = !received.isEmpty();
		}
		ThroughputThread.publishSample(thread, sendTime, receiveTime);
	}
}
