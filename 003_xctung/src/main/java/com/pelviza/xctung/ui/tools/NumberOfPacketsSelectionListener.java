package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Enables the number of packets of the range test when it is chosen instead of looping.
 */
final class NumberOfPacketsSelectionListener extends SelectionAdapter {

	private RangeTestDialog dialog;

	NumberOfPacketsSelectionListener(RangeTestDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		dialog.numberOfPacketsText.setEnabled(dialog.numberOfPacketsButton.getSelection());
		dialog.deviceSelection.validateSelection();
	}
}
