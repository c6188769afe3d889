package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

/**
 * Runs the format of the module file system in its progress dialog and shows the result.
 */
final class FormatRunnable implements Runnable {

	private FileSystemManagerDialog dialog;
	private GenericXBeeProgressDialog progressDialog;
	private FormatTask task;

	FormatRunnable(FileSystemManagerDialog dialog, GenericXBeeProgressDialog progressDialog, FormatTask task) {
		this.dialog = dialog;
		this.progressDialog = progressDialog;
		this.task = task;
	}

	@Override
	public void run() {
		task.execute(progressDialog, false);
		if (!dialog.success)
			XctungPlugin.openError("Error formatting the file system", dialog.fileSystemManager.getErrorMessage());
	}
}
