package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * Validates the range test configuration again when the transmission interval changes.
 */
final class TxIntervalModifyListener implements ModifyListener {

	private RangeTestDialog dialog;

	TxIntervalModifyListener(RangeTestDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void modifyText(ModifyEvent e) {
		dialog.deviceSelection.validateSelection();
	}
}
