/*
 * Runs under a progress monitor and first reads the module versions. If the firmware or the module
 * lacks a file system, it stores an error message and sets the success flag to false. Otherwise it
 * reloads the file system info and sets the remote path.
 */
package com.pelviza.xctung.ui.tools;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Checks that the module supports a file system and reads its versions, its usage and its working directory.
 */
final class OpenConnectionTask extends FileSystemOperation {

	String errorMessage;

	OpenConnectionTask(FileSystemManagerDialog dialog) {
		super(dialog);
	}

	@Override
	public void run(IProgressMonitor monitor) {
		monitor.beginTask("Opening connection...", IProgressMonitor.UNKNOWN);
		FileSystemManagerDialog.readVersions(dialog);
		if (!FileSystemManagerDialog.isSupportedFirmware(dialog) || !dialog.fileSystemManager.supportsFS()) {
			errorMessage = "The radio module does not support a file system.";
			dialog.success = false;
			return;
		}
		// Cleared before reading, so entries from an earlier connection are not kept.
		dialog.fileSystemInfo.clear();
		FileSystemManagerDialog.readFileSystemInfo(dialog);
		dialog.remotePath = dialog.fileSystemManager.getWorkingDirectory();
		// A null or empty working directory falls back to the root "/".
		if (dialog.remotePath == null || dialog.remotePath.isEmpty())
			dialog.remotePath = "/";
		dialog.success = true;
		monitor.done();
	}
}
