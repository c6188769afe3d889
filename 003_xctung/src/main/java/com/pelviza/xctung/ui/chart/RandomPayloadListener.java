/*
 * Reacts to the random payload choice of the throughput payload dialog by clearing the other
 * payload choices and validating the dialog again.
 */
package com.pelviza.xctung.ui.chart;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Selects a random payload of the given size for the throughput test.
 */
final class RandomPayloadListener extends SelectionAdapter {

	private ThroughputPayloadDialog dialog;

	RandomPayloadListener(ThroughputPayloadDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		// Events are ignored while the dialog's listeners are off, such as before its values are
		// filled in.
		if (!dialog.listenersEnabled)
			return;
		dialog.randomPayloadSelected = dialog.randomPayloadButton.getSelection();
		// Unselecting changes no other flag; only validation runs.
		if (dialog.randomPayloadSelected) {
			dialog.useMaxPayload = false;
			dialog.customPayloadSelected = false;
			dialog.refreshControls();
		}
		dialog.validate();
	}
}
