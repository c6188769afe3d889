package com.pelviza.xctung.ui.chart.throughput;

/**
 * Tells the user what to undo once a bidirectional throughput test has finished.
 */
final class StopNotifyRunnable implements Runnable {

	private ThroughputThread thread;

	StopNotifyRunnable(ThroughputThread thread) {
		this.thread = thread;
	}

	@Override
	public void run() {
		ThroughputThread.showEndActionDialog(thread);
	}
}
