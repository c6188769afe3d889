package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Starts the range test or throughput session, or stops the running one.
 */
final class StartSelectionListener extends SelectionAdapter {

	private RangeTestDialog dialog;
	private ThroughputDialog throughputDialog;

	StartSelectionListener(RangeTestDialog dialog) {
		this.dialog = dialog;
	}

	StartSelectionListener(ThroughputDialog dialog) {
		this.throughputDialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		if (throughputDialog != null) {
			if (throughputDialog.currentTask != null && throughputDialog.currentTask.isRunning())
				throughputDialog.stopSession();
			else
				throughputDialog.startSession();
			return;
		}
		// The session talks to the device, so it is started and stopped out of the display thread.
		final boolean active = dialog.session != null && dialog.session.isActive();
		dialog.startButton.setEnabled(false);
		new Thread() {
			@Override
			public void run() {
				if (active)
					dialog.stopTest();
				else
					RangeTestDialog.startSession(dialog);
			}
		}.start();
	}
}
