package com.pelviza.xctung.ui.chart.throughput;

/**
 * Asks the user for the action a bidirectional throughput test needs before it starts.
 */
final class StartDialogRunnable implements Runnable {

	private ThroughputThread thread;

	StartDialogRunnable(ThroughputThread thread) {
		this.thread = thread;
	}

	@Override
	public void run() {
		ThroughputThread.showStartActionDialog(thread);
	}
}
