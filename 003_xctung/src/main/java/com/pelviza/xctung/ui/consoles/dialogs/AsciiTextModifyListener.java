/*
 * Keeps the HEX tab in step with the ASCII tab: each edit converts the ASCII text through
 * textToHex into hexText and then revalidates the dialog.
 */
package com.pelviza.xctung.ui.consoles.dialogs;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

class AsciiTextModifyListener implements ModifyListener {

	private AddPacketDialog dialog;

	AsciiTextModifyListener(AddPacketDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void modifyText(ModifyEvent e) {
		if (dialog.syncing)
			return;
		// Setting syncing first makes the hex listener, fired by the setText below, return at once
		// instead of writing the ASCII text back.
		dialog.syncing = true;
		dialog.hexText.setText(AddPacketDialog.textToHex(dialog.asciiText.getText()));
		dialog.syncing = false;
		// Runs after syncing is cleared, so validation sees the new hexText.
		AddPacketDialog.updateState(dialog);
	}

}
