/*
 * File system operation that formats the module and reports the outcome through the dialog's
 * shared success flag.
 */
package com.pelviza.xctung.ui.tools;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Formats the module file system.
 */
final class FormatTask extends FileSystemOperation {

	FormatTask(FileSystemManagerDialog dialog) {
		super(dialog);
	}

	@Override
	public void run(IProgressMonitor monitor) {
		monitor.beginTask("Formatting XBee file system...", IProgressMonitor.UNKNOWN);
		dialog.success = dialog.fileSystemManager.formatFS();
		if (dialog.success) {
			// Only on success: the info map is emptied and read again, the remote path goes back
			// to root, and the remote table is refreshed.
			dialog.fileSystemInfo.clear();
			FileSystemManagerDialog.readFileSystemInfo(dialog);
			dialog.remotePath = "/";
			refresh(false);
		}
		monitor.done();
	}
}
