/*
 * Handles edits in the HEX tab: it reformats hexText with TextUtils.formatText, writes the decoded
 * text into the ASCII tab and revalidates the dialog.
 */
package com.pelviza.xctung.ui.consoles.dialogs;

import com.pelviza.xctung.ui.util.TextUtils;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

class HexTextModifyListener implements ModifyListener {

	private AddPacketDialog dialog;

	HexTextModifyListener(AddPacketDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void modifyText(ModifyEvent e) {
		// Returns early for edits caused by its own formatting or by the ASCII listener writing
		// hexText, which stops the two listeners from triggering each other endlessly.
		if (dialog.formatting || dialog.syncing)
			return;
		dialog.formatting = true;
		TextUtils.formatText(dialog.hexText);
		dialog.formatting = false;
		// syncing stops the ASCII listener from converting the new text back into hexText.
		dialog.syncing = true;
		dialog.asciiText.setText(AddPacketDialog.hexToText(dialog.hexText.getText()));
		dialog.syncing = false;
		AddPacketDialog.updateState(dialog);
	}

}
