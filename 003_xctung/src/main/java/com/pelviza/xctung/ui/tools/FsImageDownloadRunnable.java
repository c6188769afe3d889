package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

/**
 * Runs the download of the file system image in its progress dialog.
 */
final class FsImageDownloadRunnable implements Runnable {

	private GenericXBeeProgressDialog progressDialog;
	private FsImageDownloadTask task;

	FsImageDownloadRunnable(FileSystemManagerDialog dialog, GenericXBeeProgressDialog progressDialog, FsImageDownloadTask task) {
		this.progressDialog = progressDialog;
		this.task = task;
	}

	@Override
	public void run() {
		task.execute(progressDialog, true);
	}
}
