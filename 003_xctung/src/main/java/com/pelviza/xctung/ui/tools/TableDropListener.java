/*
 * Handles drops between the local and module tables of the file system manager. The drag source
 * sets its data to the name of its table, and a drop on the other table uploads or downloads that
 * table's current selection.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.xbee.models.FileSystemElement;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Uploads local items dropped on the module table, and downloads module items dropped on the local table.
 */
final class TableDropListener extends DropTargetAdapter {

	private FileSystemManagerDialog dialog;
	private final Table table;

	TableDropListener(FileSystemManagerDialog dialog, Table table) {
		this.dialog = dialog;
		this.table = table;
	}

	@Override
	public void drop(DropTargetEvent event) {
		// Each listener is bound to one table; a drop on the module table means local items are
		// being sent to the module.
		boolean toRemote = table == dialog.remoteTable;
		// Items dropped on their own table are ignored.
		if (!(toRemote ? "local" : "remote").equals(event.data) || dialog.busy || !dialog.isOpen())
			return;
		if (toRemote) {
			// No module directory is listed, so there is nowhere to upload to.
			if (dialog.remotePath == null)
				return;
			// The local table's selection, not the dragged data, decides what is sent; each item
			// carries its File under the "file" key.
			ArrayList<File> files = new ArrayList<File>();
			for (TableItem item : dialog.localTable.getSelection())
				files.add((File)item.getData("file"));
			FileSystemManagerDialog.uploadItems(dialog, files, dialog.remotePath, false);
		} else {
			ArrayList<TableItem> items = new ArrayList<TableItem>(Arrays.asList(dialog.remoteTable.getSelection()));
			// Downloads need a local target directory and a selection that passes
			// hasNoSecureItems; otherwise the drop does nothing.
			if (dialog.localDirectory == null || !FileSystemManagerDialog.hasNoSecureItems(dialog, items))
				return;
			ArrayList<FileSystemElement> elements = new ArrayList<FileSystemElement>();
			for (TableItem item : items)
				elements.add((FileSystemElement)item.getData("element"));
			FileSystemManagerDialog.downloadItems(dialog, elements, dialog.localDirectory);
		}
	}
}
