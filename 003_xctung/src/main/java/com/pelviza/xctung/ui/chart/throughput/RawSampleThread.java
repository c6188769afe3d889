package com.pelviza.xctung.ui.chart.throughput;

import java.util.Arrays;

/**
 * Reports the sample of an AT throughput step: it succeeded if the payload came back whole.
 */
final class RawSampleThread extends Thread {

	private ThroughputThread thread;
	private final byte[] response;
	private final long sendTime;
	private final long receiveTime;

	RawSampleThread(ThroughputThread thread, byte[] response, long sendTime, long receiveTime) {
		this.thread = thread;
		this.response = response;
		this.sendTime = sendTime;
		this.receiveTime = receiveTime;
	}

	@Override
	public void run() {
		thread.rawMode = Arrays.equals(response, thread.payload);
		ThroughputThread.publishSample(thread, sendTime, receiveTime);
	}
}
