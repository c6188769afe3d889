/*
 * Runs the open-connection task under a progress dialog, then either reports the task's error and
 * disconnects, or enables the remote controls and lists the working directory. The task passes its
 * outcome back through the dialog's success flag and remote path.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;
import com.pelviza.xctung.xbee.models.FileSystemFunctionEnum;

/**
 * Checks the module file system once the port is open, and lists its working directory.
 */
final class OpenConnectionRunnable implements Runnable {

	private FileSystemManagerDialog dialog;
	private GenericXBeeProgressDialog progressDialog;
	private OpenConnectionTask task;

	OpenConnectionRunnable(FileSystemManagerDialog dialog, GenericXBeeProgressDialog progressDialog, OpenConnectionTask task) {
		this.dialog = dialog;
		this.progressDialog = progressDialog;
		this.task = task;
	}

	@Override
	public void run() {
		// The outcome is read from dialog.success, which the task sets, and not from a return
		// value.
		task.execute(progressDialog, false);
		if (!dialog.success) {
			XctungPlugin.openError("Error accessing the file system", task.errorMessage);
			dialog.disconnect();
			return;
		}
		dialog.remotePathText.setEnabled(true);
		// The format and image items are enabled only for functions the module reports as
		// supported.
		dialog.formatItem.setEnabled(dialog.fileSystemManager.isFunctionSupported(FileSystemFunctionEnum.FORMAT));
		dialog.fsImageItem.setEnabled(dialog.fileSystemManager.isFunctionSupported(FileSystemFunctionEnum.GET));
		dialog.refreshListing(dialog.remotePath, false);
	}
}
