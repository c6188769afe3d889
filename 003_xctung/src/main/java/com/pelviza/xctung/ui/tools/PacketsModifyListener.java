package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * Validates the throughput configuration again when the number of packets changes.
 */
final class PacketsModifyListener implements ModifyListener {

	private ThroughputDialog dialog;

	PacketsModifyListener(ThroughputDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void modifyText(ModifyEvent e) {
		dialog.deviceSelection.validateSelection();
	}
}
