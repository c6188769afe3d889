/*
 * Menu handler that relists the local or remote table, chosen by the isLocal flag fixed at
 * construction, through the dialog's static refreshTable.
 */
package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Lists the directory of a table again.
 */
final class RefreshMenuListener implements Listener {

	private FileSystemManagerDialog dialog;
	private final boolean isLocal;

	RefreshMenuListener(FileSystemManagerDialog dialog, boolean isLocal) {
		this.dialog = dialog;
		this.isLocal = isLocal;
	}

	@Override
	public void handleEvent(Event event) {
		FileSystemManagerDialog.refreshTable(dialog, isLocal);
	}
}
