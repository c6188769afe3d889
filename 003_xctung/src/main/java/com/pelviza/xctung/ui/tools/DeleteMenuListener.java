/*
 * Menu listener that passes the selected table items to the file system manager's delete routine,
 * together with a flag telling whether they belong to the local table.
 */
package com.pelviza.xctung.ui.tools;

import java.util.ArrayList;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

/**
 * Deletes the selected items after the user confirms.
 */
final class DeleteMenuListener implements Listener {

	private FileSystemManagerDialog dialog;
	private final ArrayList<TableItem> items;
	private final boolean isLocal;

	DeleteMenuListener(FileSystemManagerDialog dialog, ArrayList<TableItem> items, boolean isLocal) {
		this.dialog = dialog;
		this.items = items;
		this.isLocal = isLocal;
	}

	@Override
	public void handleEvent(Event event) {
		FileSystemManagerDialog.deleteItems(dialog, items, isLocal);
	}
}
