/*
 * Menu listener that collects the FileSystemElement stored under "element" in each selected table
 * item. It then downloads them into the dialog's current local directory.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.xbee.models.FileSystemElement;
import java.util.ArrayList;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

/**
 * Downloads the selected module items to the local directory.
 */
final class DownloadMenuListener implements Listener {

	private FileSystemManagerDialog dialog;
	private final ArrayList<TableItem> items;

	DownloadMenuListener(FileSystemManagerDialog dialog, ArrayList<TableItem> items) {
		this.dialog = dialog;
		this.items = items;
	}

	@Override
	public void handleEvent(Event event) {
		ArrayList<FileSystemElement> elements = new ArrayList<FileSystemElement>();
		for (TableItem item : items)
			elements.add((FileSystemElement)item.getData("element"));
		// The target directory is read at click time, not when the listener was built.
		FileSystemManagerDialog.downloadItems(dialog, elements, dialog.localDirectory);
	}
}
