package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Validates the range test configuration again when its type changes.
 */
final class RangeTestTypeSelectionListener extends SelectionAdapter {

	private RangeTestDialog dialog;

	RangeTestTypeSelectionListener(RangeTestDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		dialog.deviceSelection.validateSelection();
	}
}
