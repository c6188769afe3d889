package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Turns the RSSI measurements of the range test on or off.
 */
final class SkipRssiSelectionListener extends SelectionAdapter {

	private RangeTestDialog dialog;

	SkipRssiSelectionListener(RangeTestDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		dialog.rssiSkipped = dialog.skipRssiButton.getSelection();
		dialog.localSignal.setEnabled(!dialog.rssiSkipped);
	}
}
