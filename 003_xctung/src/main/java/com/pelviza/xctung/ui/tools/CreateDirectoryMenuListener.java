/*
 * Menu listener that asks the file system manager to create a directory in either the local or the
 * module table. The isLocal flag given at construction decides which one.
 */
package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Creates a directory in the directory of a table.
 */
final class CreateDirectoryMenuListener implements Listener {

	private FileSystemManagerDialog dialog;
	private final boolean isLocal;

	CreateDirectoryMenuListener(FileSystemManagerDialog dialog, boolean isLocal) {
		this.dialog = dialog;
		this.isLocal = isLocal;
	}

	@Override
	public void handleEvent(Event event) {
		FileSystemManagerDialog.createDirectory(dialog, isLocal);
	}
}
