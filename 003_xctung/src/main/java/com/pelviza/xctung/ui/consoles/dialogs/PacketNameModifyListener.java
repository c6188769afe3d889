/*
 * Copies each edit of the name field into the dialog's packetName before revalidating, because
 * updateState reads that field and not the widget.
 */
package com.pelviza.xctung.ui.consoles.dialogs;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

class PacketNameModifyListener implements ModifyListener {

	private AddPacketDialog dialog;

	PacketNameModifyListener(AddPacketDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void modifyText(ModifyEvent e) {
		dialog.packetName = dialog.nameText.getText();
		AddPacketDialog.updateState(dialog);
	}

}
