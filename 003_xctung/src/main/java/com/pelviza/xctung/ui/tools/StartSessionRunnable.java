package com.pelviza.xctung.ui.tools;

/**
 * Prepares the range test dialog for a new session: scroll at the end of the chart.
 */
final class StartSessionRunnable implements Runnable {

	private RangeTestDialog dialog;

	StartSessionRunnable(RangeTestDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		dialog.stopPending = false;
		dialog.canceled = false;
		dialog.chart.resetScroll();
	}
}
