package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

/**
 * Runs the download of the file system manager in its progress dialog.
 */
final class DownloadRunnable implements Runnable {

	private GenericXBeeProgressDialog progressDialog;
	private DownloadTask task;

	DownloadRunnable(FileSystemManagerDialog dialog, GenericXBeeProgressDialog progressDialog, DownloadTask task) {
		this.progressDialog = progressDialog;
		this.task = task;
	}

	@Override
	public void run() {
		task.execute(progressDialog, true);
	}
}
