/*
 * Runs a CompareHashTask on the calling thread, then reports the outcome in one of three message
 * boxes: error, match or mismatch.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.XctungPlugin;

/**
 * Compares the hash of a module file with the hash of a local file and shows the result.
 */
final class CompareHashRunnable implements Runnable {

	private FileSystemManagerDialog dialog;
	private CompareHashTask task;

	CompareHashRunnable(FileSystemManagerDialog dialog, CompareHashTask task) {
		this.dialog = dialog;
		this.task = task;
	}

	@Override
	public void run() {
		// The task's run fills remoteHash, localHash and dialog.success. A null remoteHash means
		// the module read failed, so the manager's error message is shown instead of a comparison.
		task.execute(null, false);
		if (task.remoteHash == null)
			XctungPlugin.openError("Error getting hash", dialog.fileSystemManager.getErrorMessage());
		else if (dialog.success)
			XctungPlugin.openInformation("Hashes match", String.format("The hash of '%s' matches the hash of '%s':\n\n%s", task.element.getPath(), task.file.getAbsolutePath(), task.remoteHash));
		else
			XctungPlugin.openWarning("Hashes differ", String.format("The hash of '%s' does not match the hash of '%s'.\n\nModule: %s\nLocal: %s", task.element.getPath(), task.file.getAbsolutePath(), task.remoteHash, task.localHash));
	}
}
