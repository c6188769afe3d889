package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * Checks the number of packets of the range test: a whole number from 1 to 9999.
 */
final class NumberOfPacketsModifyListener implements ModifyListener {

	private RangeTestDialog dialog;

	NumberOfPacketsModifyListener(RangeTestDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void modifyText(ModifyEvent e) {
		String text = dialog.numberOfPacketsText.getText().trim();
		if (!text.matches("[0-9]{1,4}") || Integer.parseInt(text) == 0) {
			dialog.setValidationError("The number of packets must be a number between 1 and 9999.");
			return;
		}
		dialog.deviceSelection.validateSelection();
	}
}
