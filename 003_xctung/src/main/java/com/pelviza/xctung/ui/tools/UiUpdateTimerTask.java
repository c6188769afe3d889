package com.pelviza.xctung.ui.tools;

import java.util.TimerTask;

/**
 * Refreshes the success percentage of the range test.
 */
final class UiUpdateTimerTask extends TimerTask {

	private RangeTestDialog dialog;

	UiUpdateTimerTask(RangeTestDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		dialog.packetSummary.updatePercentage();
	}
}
