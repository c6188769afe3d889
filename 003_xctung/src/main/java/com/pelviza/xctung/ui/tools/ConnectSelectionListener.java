package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens or closes the connection of the file system manager.
 */
final class ConnectSelectionListener extends SelectionAdapter {

	private FileSystemManagerDialog dialog;

	ConnectSelectionListener(FileSystemManagerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		FileSystemManagerDialog.toggleConnection(dialog);
	}
}
