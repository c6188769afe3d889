package com.pelviza.xctung.ui.chart;

/**
 * Fills the throughput payload dialog with its values once its window is built, and turns its
 * listeners on.
 */
final class RedrawOwner extends Thread {

	// Variables.
	ThroughputPayloadDialog dialog;

	RedrawOwner(ThroughputPayloadDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		if (dialog.getShell() != null && !dialog.getShell().isDisposed())
			dialog.getShell().getDisplay().asyncExec(new RedrawTask(this));
	}
}
