/*
 * Runs a hash task at once in the calling thread, with no progress dialog. It then shows either
 * the hash with the file's path, or the manager's error message.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.XctungPlugin;

/**
 * Gets the hash of a module file and shows it.
 */
final class GetHashRunnable implements Runnable {

	private FileSystemManagerDialog dialog;
	private GetHashTask task;

	GetHashRunnable(FileSystemManagerDialog dialog, GetHashTask task) {
		this.dialog = dialog;
		this.task = task;
	}

	@Override
	public void run() {
		task.execute(null, false);
		// The hash stays null both when the manager returns none and when the task ends in an
		// exception.
		if (task.hash == null)
			XctungPlugin.openError("Error getting hash", dialog.fileSystemManager.getErrorMessage());
		else
			XctungPlugin.openInformation("File hash", String.format("SHA-256 hash of '%s':\n\n%s", task.element.getPath(), task.hash));
	}
}
