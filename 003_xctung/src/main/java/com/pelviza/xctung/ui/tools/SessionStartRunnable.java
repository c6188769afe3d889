package com.pelviza.xctung.ui.tools;

/**
 * Prepares the throughput dialog for a new session: the chart shows the chosen time window.
 */
final class SessionStartRunnable implements Runnable {

	private ThroughputDialog dialog;

	SessionStartRunnable(ThroughputDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		dialog.setError(null);
		dialog.chart.setVisibleRange((Integer)ThroughputDialog.timeWindows.get(dialog.timeWindowCombo.getText()));
	}
}
