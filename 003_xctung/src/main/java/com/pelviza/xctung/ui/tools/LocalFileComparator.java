package com.pelviza.xctung.ui.tools;

import java.io.File;
import java.util.Comparator;
import org.eclipse.swt.SWT;

/**
 * Orders the local files of a table: directories first, then by name or by size, in the column's sort direction.
 */
final class LocalFileComparator implements Comparator<File> {

	private FileSystemManagerDialog dialog;
	private final int sortDirection;
	private final boolean sortByName;

	LocalFileComparator(FileSystemManagerDialog dialog, int sortDirection, boolean sortByName) {
		this.dialog = dialog;
		this.sortDirection = sortDirection;
		this.sortByName = sortByName;
	}

	@Override
	public int compare(File a, File b) {
		if (a.isDirectory() != b.isDirectory())
			return a.isDirectory() ? -1 : 1;
		int result = sortByName ? (a.getName().isEmpty() ? a.toString() : a.getName()).compareToIgnoreCase((b.getName().isEmpty() ? b.toString() : b.getName())) : Long.compare(a.length(), b.length());
		return sortDirection == SWT.DOWN ? -result : result;
	}
}
