/*
 * Runs beside a throughput test: it schedules the refresh, statistics and scroll tasks, polls
 * every 200 ms until the test stops, then cancels the timers and shows the final state.
 */
package com.pelviza.xctung.ui.tools;

import java.util.Timer;

/**
 * Refreshes the throughput dialog every second while its test runs, and once more when it ends.
 */
final class ThroughputUpdateThread extends Thread {

	private ThroughputDialog dialog;

	ThroughputUpdateThread(ThroughputDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		dialog.refreshTimer = new Timer();
		dialog.refreshTask = dialog.createRefreshTask();
		dialog.refreshTimer.schedule(dialog.refreshTask, 1000, 1000);
		dialog.timer = new Timer();
		// Statistics start at once and repeat every 500 ms; the scroll and refresh tasks first run
		// after one second.
		dialog.timer.schedule(dialog.createStatisticsTask(), 0, 500);
		dialog.scrollTask = dialog.createScrollTask();
		dialog.timer.schedule(dialog.scrollTask, 1000, 1000);
		while (dialog.currentTask != null && dialog.currentTask.isRunning()) {
			try {
				sleep(200);
			} catch (InterruptedException e) {
				break;
			}
		}
		dialog.refreshTimer.cancel();
		dialog.timer.cancel();
		// Run directly once more so the counters show the final totals after the timers are
		// cancelled.
		dialog.createStatisticsTask().run();
		dialog.refreshAsync();
	}
}
