/*
 * Menu listener that asks the dialog for the hash of the element stored under the key 'element' on
 * the first of the table items it was built with.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.xbee.models.FileSystemElement;
import java.util.ArrayList;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

/**
 * Gets the hash of the selected module file.
 */
final class GetHashMenuListener implements Listener {

	private FileSystemManagerDialog dialog;
	private final ArrayList<TableItem> items;

	GetHashMenuListener(FileSystemManagerDialog dialog, ArrayList<TableItem> items) {
		this.dialog = dialog;
		this.items = items;
	}

	@Override
	public void handleEvent(Event event) {
		// Only the first item is read, so the list must hold at least one item when the event
		// fires.
		FileSystemManagerDialog.requestHash(dialog, (FileSystemElement)items.get(0).getData("element"));
	}
}
