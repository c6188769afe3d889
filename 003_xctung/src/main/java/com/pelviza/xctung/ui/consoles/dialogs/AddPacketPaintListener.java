/*
 * Paint listener attached to the add-packet dialog's area; its paintControl does nothing, so
 * painting is left to SWT.
 */
package com.pelviza.xctung.ui.consoles.dialogs;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;

class AddPacketPaintListener implements PaintListener {

	@SuppressWarnings("unused")
	private AddPacketDialog dialog;

	AddPacketPaintListener(AddPacketDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void paintControl(PaintEvent e) {
	}

}
