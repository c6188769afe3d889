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
		// Both calls run on the display thread: they read the dialog's widgets, move the UI to the
		// new state with syncExec (which runs at once there) and leave the device work to the
		// session's own thread.
		if (dialog.session != null && dialog.session.isActive())
			dialog.stopTest();
		else
			RangeTestDialog.startSession(dialog);
	}
}
