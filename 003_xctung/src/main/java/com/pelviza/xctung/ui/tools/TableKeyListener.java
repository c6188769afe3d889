/*
 * Maps keys pressed in either table of the file system manager to its actions; the table taken
 * from the event widget decides whether they act on the local or the module side.
 */
package com.pelviza.xctung.ui.tools;

import java.util.ArrayList;
import java.util.Arrays;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Keys of the tables: Enter opens a directory, F5 refreshes, F2 renames and Delete deletes.
 */
final class TableKeyListener extends KeyAdapter {

	private FileSystemManagerDialog dialog;

	TableKeyListener(FileSystemManagerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		Table table = (Table)e.widget;
		boolean isLocal = table == dialog.localTable;
		// No key works while an operation is busy, and module side keys also need the module to be
		// open.
		if (dialog.busy || (!isLocal && !dialog.isOpen()))
			return;
		ArrayList<TableItem> items = new ArrayList<TableItem>(Arrays.asList(table.getSelection()));
		switch (e.keyCode) {
		case SWT.CR:
		case SWT.KEYPAD_CR:
			// Enter acts only on a single selected item; openItem lists directories and leaves
			// files alone.
			if (items.size() == 1)
				TableMouseListener.openItem(dialog, items.get(0), isLocal);
			break;
		case SWT.F5:
			FileSystemManagerDialog.refreshTable(dialog, isLocal);
			break;
		case SWT.F2:
			// Rename and delete refuse any selection that includes the parent entry.
			if (items.size() == 1 && !FileSystemManagerDialog.selectionContainsParent(dialog, table))
				FileSystemManagerDialog.startRename(dialog, items.get(0), isLocal);
			break;
		case SWT.DEL:
			// A local delete also needs a current local directory.
			if (!items.isEmpty() && !FileSystemManagerDialog.selectionContainsParent(dialog, table) && (!isLocal || dialog.localDirectory != null))
				FileSystemManagerDialog.deleteItems(dialog, items, isLocal);
			break;
		default:
			break;
		}
	}
}
