/*
 * Menu handler that picks the local or remote table by its fixed flag and starts an inline rename
 * through the dialog.
 */
package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;

/**
 * Starts renaming the selected item of a table.
 */
final class RenameMenuListener implements Listener {

	private FileSystemManagerDialog dialog;
	private final boolean isLocal;

	RenameMenuListener(FileSystemManagerDialog dialog, boolean isLocal) {
		this.dialog = dialog;
		this.isLocal = isLocal;
	}

	@Override
	public void handleEvent(Event event) {
		Table table = isLocal ? dialog.localTable : dialog.remoteTable;
		// Renaming needs exactly one selected item; with none or several selected, nothing
		// happens.
		if (table.getSelectionCount() == 1)
			FileSystemManagerDialog.startRename(dialog, table.getSelection()[0], isLocal);
	}
}
