package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * Validates the throughput configuration again when the duration changes.
 */
final class DurationModifyListener implements ModifyListener {

	private ThroughputDialog dialog;

	DurationModifyListener(ThroughputDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void modifyText(ModifyEvent e) {
		dialog.deviceSelection.validateSelection();
	}
}
