package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * Validates the range test configuration again when the reception timeout changes.
 */
final class RxTimeoutModifyListener implements ModifyListener {

	private RangeTestDialog dialog;

	RxTimeoutModifyListener(RangeTestDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void modifyText(ModifyEvent e) {
		dialog.deviceSelection.validateSelection();
	}
}
