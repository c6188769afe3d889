package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.xbee.models.FileSystemElement;
import java.util.Comparator;
import org.eclipse.swt.SWT;

/**
 * Orders the module elements of a table: directories first, then by name or by size, in the column's sort direction.
 */
final class RemoteElementComparator implements Comparator<FileSystemElement> {

	private FileSystemManagerDialog dialog;
	private final int sortDirection;
	private final boolean sortByName;

	RemoteElementComparator(FileSystemManagerDialog dialog, int sortDirection, boolean sortByName) {
		this.dialog = dialog;
		this.sortDirection = sortDirection;
		this.sortByName = sortByName;
	}

	@Override
	public int compare(FileSystemElement a, FileSystemElement b) {
		if (a.isDirectory() != b.isDirectory())
			return a.isDirectory() ? -1 : 1;
		int result = sortByName ? a.getName().compareToIgnoreCase(b.getName()) : Long.compare(a.getSize(), b.getSize());
		return sortDirection == SWT.DOWN ? -result : result;
	}
}
