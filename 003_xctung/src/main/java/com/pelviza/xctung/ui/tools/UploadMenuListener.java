/*
 * Context menu action that uploads a given set of local table items to the module path currently
 * listed. The items are fixed when the listener is built, so later selection changes do not affect
 * it; false is passed as the secure flag.
 */
package com.pelviza.xctung.ui.tools;

import java.io.File;
import java.util.ArrayList;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

/**
 * Uploads the selected local items to the module working directory.
 */
final class UploadMenuListener implements Listener {

	private FileSystemManagerDialog dialog;
	private final ArrayList<TableItem> items;

	UploadMenuListener(FileSystemManagerDialog dialog, ArrayList<TableItem> items) {
		this.dialog = dialog;
		this.items = items;
	}

	@Override
	public void handleEvent(Event event) {
		ArrayList<File> files = new ArrayList<File>();
		for (TableItem item : items)
			files.add((File)item.getData("file"));
		FileSystemManagerDialog.uploadItems(dialog, files, dialog.remotePath, false);
	}
}
