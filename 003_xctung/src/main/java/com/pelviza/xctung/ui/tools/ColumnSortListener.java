/*
 * Handles clicks on a column header of a file system manager table. The first click on a column
 * sorts by it ascending, and each further click on the same column flips the direction. The table
 * is then refilled from the data stored on the table itself, through the dialog's static fill
 * methods.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.xbee.models.FileSystemElement;
import java.io.File;
import java.util.List;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Sorts a table of the file system manager by the clicked column, or reverses its order.
 */
final class ColumnSortListener extends SelectionAdapter {

	private FileSystemManagerDialog dialog;

	ColumnSortListener(FileSystemManagerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		TableColumn column = (TableColumn)e.widget;
		Table table = column.getParent();
		// Example: clicking column A sorts A ascending, clicking A again gives descending, and
		// clicking B then sorts B ascending.
		if (table.getSortColumn() == column)
			table.setSortDirection(table.getSortDirection() == SWT.UP ? SWT.DOWN : SWT.UP);
		else {
			table.setSortColumn(column);
			table.setSortDirection(SWT.UP);
		}
		// Local table data is cast to File[]. The other table is refilled only when it holds a
		// list, since it may not have been loaded yet.
		if (table == dialog.localTable)
			FileSystemManagerDialog.fillLocalTable(dialog, (File[])table.getData());
		else if (table.getData() != null)
			FileSystemManagerDialog.populateRemoteTable(dialog, (List<FileSystemElement>)table.getData());
	}
}
