package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

/**
 * Runs the upload of the file system manager in its progress dialog.
 */
final class UploadRunnable implements Runnable {

	private GenericXBeeProgressDialog progressDialog;
	private UploadTask task;

	UploadRunnable(FileSystemManagerDialog dialog, GenericXBeeProgressDialog progressDialog, UploadTask task) {
		this.progressDialog = progressDialog;
		this.task = task;
	}

	@Override
	public void run() {
		task.execute(progressDialog, true);
	}
}
