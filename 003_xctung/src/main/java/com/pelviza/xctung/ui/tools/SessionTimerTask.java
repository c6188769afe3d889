package com.pelviza.xctung.ui.tools;

import java.util.TimerTask;

/**
 * Stops the range test dialog once its session has ended by itself.
 */
final class SessionTimerTask extends TimerTask {

	private RangeTestDialog dialog;

	SessionTimerTask(RangeTestDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		if (dialog.session != null && !dialog.session.isActive() && !dialog.stopPending)
			dialog.stopTest();
	}
}
