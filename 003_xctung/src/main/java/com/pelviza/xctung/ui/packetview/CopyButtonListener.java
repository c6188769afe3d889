/*
 * When the copy button is pressed, puts the shown packet's text on the system clipboard as plain
 * text.
 */
package com.pelviza.xctung.ui.packetview;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Copies the plain-text information of the shown packet to the clipboard.
 */
final class CopyButtonListener extends SelectionAdapter {

	private PacketView owner;

	CopyButtonListener(PacketView owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// If no packet is shown there is nothing to copy, and the clipboard keeps what it already
		// held.
		if (owner.packetInfo == null)
			return;
		Clipboard clipboard = new Clipboard(owner.getDisplay());
		clipboard.setContents(new Object[] {owner.packetInfo}, new Transfer[] {TextTransfer.getInstance()});
		// SWT clipboards hold system resources, so this one is freed after each copy.
		clipboard.dispose();
	}
}
