/*
 * Menu listener that starts a hash comparison for the module file held under the "element" data
 * key of the first selected table item.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.xbee.models.FileSystemElement;
import java.util.ArrayList;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

/**
 * Compares the hash of the selected module file with a local file.
 */
final class CompareHashMenuListener implements Listener {

	private FileSystemManagerDialog dialog;
	private final ArrayList<TableItem> items;

	CompareHashMenuListener(FileSystemManagerDialog dialog, ArrayList<TableItem> items) {
		this.dialog = dialog;
		this.items = items;
	}

	@Override
	public void handleEvent(Event event) {
		// Only the first item is used. The list must hold at least one item, or get(0) throws.
		FileSystemManagerDialog.compareHash(dialog, (FileSystemElement)items.get(0).getData("element"));
	}
}
