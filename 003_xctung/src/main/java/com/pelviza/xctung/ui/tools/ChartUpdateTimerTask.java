package com.pelviza.xctung.ui.tools;

import java.util.TimerTask;

/**
 * Refreshes the time axis of the range test chart.
 */
final class ChartUpdateTimerTask extends TimerTask {

	private RangeTestDialog dialog;

	ChartUpdateTimerTask(RangeTestDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		dialog.chart.updateXAxis();
	}
}
