package com.pelviza.xctung.ui.tools;

import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Lists a directory of the module and makes it the working directory of the file system manager.
 */
final class ListDirectoryTask extends FileSystemOperation {

	private final String path;

	ListDirectoryTask(FileSystemManagerDialog dialog, String path) {
		super(dialog);
		this.path = path;
	}

	@Override
	public void run(IProgressMonitor monitor) {
		String target = path == null || path.trim().isEmpty() ? "/" : path.trim();
		dialog.success = false;
		if (dialog.fileSystemManager.changeDirectory(target) == null)
			return;
		List elements = dialog.fileSystemManager.listDirectory();
		if (elements == null)
			return;
		dialog.remotePath = target;
		dialog.remotePathText.setText(target);
		FileSystemManagerDialog.populateRemoteTable(dialog, elements);
		dialog.success = true;
	}
}
