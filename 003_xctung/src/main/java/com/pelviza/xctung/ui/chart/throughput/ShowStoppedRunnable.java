package com.pelviza.xctung.ui.chart.throughput;

/**
 * Wakes up the throughput test step waiting for the remote data, so a stop requested by the user
 * takes effect at once.
 */
final class ShowStoppedRunnable implements Runnable {

	private ThroughputThread thread;

	ShowStoppedRunnable(ThroughputThread thread) {
		this.thread = thread;
	}

	@Override
	public void run() {
		synchronized (thread.rawLock) {
			thread.rawLock.notify();
		}
	}
}
