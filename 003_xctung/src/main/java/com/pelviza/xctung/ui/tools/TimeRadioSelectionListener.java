/*
 * Enables the duration spinner when the time radio is selected and the packets spinner when the
 * packets radio is, so only the chosen limit can be edited.
 */
package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Limits the throughput test by time.
 */
final class TimeRadioSelectionListener extends SelectionAdapter {

	private ThroughputDialog dialog;

	TimeRadioSelectionListener(ThroughputDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		dialog.durationSpinner.setEnabled(dialog.timeRadio.getSelection());
		dialog.packetsSpinner.setEnabled(dialog.packetsRadio.getSelection());
	}
}
