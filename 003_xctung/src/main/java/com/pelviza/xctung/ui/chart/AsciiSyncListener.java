/*
 * Copies each ASCII edit into the hex text as space-separated bytes, then revalidates the dialog.
 */
package com.pelviza.xctung.ui.chart;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

final class AsciiSyncListener implements ModifyListener {
	private ThroughputPayloadDialog dialog;

	AsciiSyncListener(ThroughputPayloadDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void modifyText(ModifyEvent e) {
		if (dialog.syncing)
			return;

		// Raised during the write so that events fired by it return early instead of echoing back.
		dialog.syncing = true;
		dialog.hexText.setText(ThroughputPayloadDialog.textToHex(dialog.asciiText.getText()));
		dialog.syncing = false;

		dialog.validate();
	}
}
