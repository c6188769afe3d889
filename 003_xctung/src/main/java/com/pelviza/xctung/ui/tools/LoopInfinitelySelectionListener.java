package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Disables the number of packets of the range test when it loops infinitely.
 */
final class LoopInfinitelySelectionListener extends SelectionAdapter {

	private RangeTestDialog dialog;

	LoopInfinitelySelectionListener(RangeTestDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		dialog.numberOfPacketsText.setEnabled(!dialog.loopInfinitelyButton.getSelection());
		dialog.deviceSelection.validateSelection();
	}
}
