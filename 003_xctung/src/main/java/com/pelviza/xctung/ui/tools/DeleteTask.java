/*
 * File system operation that deletes a list holding local File objects and module
 * FileSystemElement entries, one by one in list order. It then refreshes a single table.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.xbee.models.FileSystemElement;
import java.io.File;
import java.util.ArrayList;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Deletes local or module files and directories.
 */
final class DeleteTask extends FileSystemOperation {

	private final ArrayList items;

	DeleteTask(FileSystemManagerDialog dialog, ArrayList items) {
		super(dialog);
		this.items = items;
	}

	@Override
	public void run(IProgressMonitor monitor) {
		// isLocal ends true if any item is a File. So a list holding both kinds refreshes only the
		// local table.
		boolean isLocal = false;
		for (Object item : items) {
			if (item instanceof File) {
				isLocal = true;
				FileSystemManagerDialog.deleteLocalItem(dialog, (File)item);
			} else
				FileSystemManagerDialog.deleteRemoteItem(dialog, (FileSystemElement)item);
		}
		refresh(isLocal);
	}
}
