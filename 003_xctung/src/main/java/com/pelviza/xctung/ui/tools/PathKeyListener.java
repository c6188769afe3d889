/*
 * Shared by the local and remote path fields; the source widget decides which listing is
 * refreshed.
 */
package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Text;

/**
 * Lists the directory typed in a path field when Enter is pressed.
 */
final class PathKeyListener extends KeyAdapter {

	private FileSystemManagerDialog dialog;

	PathKeyListener(FileSystemManagerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Only Enter or keypad Enter acts; other keys pass through.
		if (e.keyCode != SWT.CR && e.keyCode != SWT.KEYPAD_CR)
			return;
		boolean isLocal = e.widget == dialog.localPathText;
		// Ignored while the dialog is busy, and for the remote field while the connection is not
		// open.
		if (dialog.busy || (!isLocal && !dialog.isOpen()))
			return;
		dialog.refreshListing(((Text)e.widget).getText().trim(), isLocal);
	}
}
