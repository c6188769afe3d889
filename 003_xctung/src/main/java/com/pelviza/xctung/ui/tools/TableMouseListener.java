package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.xbee.models.FileSystemElement;
import java.io.File;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Opens the double-clicked directory of a table, and shows the context menu of a table on right click.
 */
final class TableMouseListener extends MouseAdapter {

	private FileSystemManagerDialog dialog;

	TableMouseListener(FileSystemManagerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		Table table = (Table)e.widget;
		if (dialog.busy || table.getSelectionCount() != 1)
			return;
		openItem(dialog, table.getSelection()[0], table == dialog.localTable);
	}

	@Override
	public void mouseUp(MouseEvent e) {
		boolean isLocal = e.widget == dialog.localTable;
		if (e.button == 3 && (isLocal || dialog.isOpen()))
			FileSystemManagerDialog.showContextMenu(dialog, e, isLocal);
	}

	/**
	 * Lists the given directory item of a table; files are not opened.
	 * 
	 * @param dialog The file system manager dialog.
	 * @param item The table item.
	 * @param isLocal {@code true} for the local table, {@code false} for the remote one.
	 */
	static void openItem(FileSystemManagerDialog dialog, TableItem item, boolean isLocal) {
		if (isLocal) {
			File file = (File)item.getData("file");
			// The ".." entry of a root directory goes back to the roots view.
			if (file == null)
				dialog.refreshListing(null, true);
			else if (file.isDirectory())
				dialog.refreshListing(file.getAbsolutePath(), true);
		} else {
			FileSystemElement element = (FileSystemElement)item.getData("element");
			if (element != null && element.isDirectory())
				dialog.refreshListing(element.getPath(), false);
		}
	}
}
