package com.pelviza.xctung.ui.chart;

import com.pelviza.xctung.ui.util.TextUtils;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

final class HexTextModifyListener implements ModifyListener {

	private ThroughputPayloadDialog panel;

	/**
	 * Creates a HexTextModifyListener.
	 * 
	 * @param panel
	 */
	HexTextModifyListener(ThroughputPayloadDialog panel) {
		this.panel = panel;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
	 */
	@Override
	public final void modifyText(ModifyEvent E) {
		// Make sure we are not changing the text to avoid recursive modify events.
		if (panel.pendingSync || panel.syncing)
			return;

		// Set the sync flag.
		panel.pendingSync = true;

		// Format the hex text.
		TextUtils.formatText(panel.hexText);

		// Update the plain text with the converted hex value.
		panel.pendingSync = false;
		// pendingSync blocks re-entry while formatText rewrites hexText. syncing is held while
		// plainText changes, so handlers that check it return early instead of converting back.
		panel.syncing = true;
		panel.asciiText.setText(panel.hexToText(panel.hexText.getText()));
		panel.syncing = false;

		// Validation runs only after both fields hold the synced values.
		panel.validate();
	}

}
