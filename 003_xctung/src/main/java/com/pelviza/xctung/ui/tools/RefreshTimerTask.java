package com.pelviza.xctung.ui.tools;

import java.util.TimerTask;

/**
 * Refreshes the chart and the results of the running throughput test.
 */
final class RefreshTimerTask extends TimerTask {

	private ThroughputDialog dialog;

	RefreshTimerTask(ThroughputDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		dialog.refreshAsync();
	}
}
