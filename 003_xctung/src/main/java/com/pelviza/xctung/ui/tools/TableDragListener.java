package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.widgets.Table;

/**
 * Starts dragging the selected items of a table; the dragged text names the source table.
 */
final class TableDragListener extends DragSourceAdapter {

	private FileSystemManagerDialog dialog;
	private final Table table;

	TableDragListener(FileSystemManagerDialog dialog, Table table) {
		this.dialog = dialog;
		this.table = table;
	}

	@Override
	public void dragStart(DragSourceEvent event) {
		event.doit = !dialog.busy && table.getSelectionCount() > 0 && !FileSystemManagerDialog.selectionContainsParent(dialog, table);
	}

	@Override
	public void dragSetData(DragSourceEvent event) {
		event.data = table == dialog.localTable ? "local" : "remote";
	}
}
