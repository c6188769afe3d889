package com.pelviza.xctung.ui.tools;

/**
 * Marks the range test or throughput session as stopping; the start button waits until it is
 * stopped.
 */
final class StopSessionRunnable implements Runnable {

	private RangeTestDialog dialog;
	private ThroughputDialog throughputDialog;

	StopSessionRunnable(RangeTestDialog dialog) {
		this.dialog = dialog;
	}

	StopSessionRunnable(ThroughputDialog dialog) {
		this.throughputDialog = dialog;
	}

	@Override
	public void run() {
		if (throughputDialog != null) {
			throughputDialog.startButton.setEnabled(false);
			throughputDialog.counters.stop();
			return;
		}
		dialog.stopPending = true;
		dialog.startButton.setEnabled(false);
	}
}
