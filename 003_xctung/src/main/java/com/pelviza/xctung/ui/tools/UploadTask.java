/*
 * Progress task that uploads each local file or directory to one module path, stops at the first
 * failure or cancel, records the outcome in the dialog's success flag, then refreshes.
 */
package com.pelviza.xctung.ui.tools;

import java.io.File;
import java.util.ArrayList;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Uploads local files and directories to a directory of the module.
 */
final class UploadTask extends FileSystemOperation {

	private final ArrayList<File> files;
	private final String path;
	private final boolean secure;

	UploadTask(FileSystemManagerDialog dialog, ArrayList<File> files, String path, boolean secure) {
		super(dialog);
		this.files = files;
		this.path = path;
		this.secure = secure;
	}

	@Override
	public void run(IProgressMonitor monitor) {
		ArrayList<String> paths = new ArrayList<String>();
		for (File file : files)
			paths.add(file.getAbsolutePath());
		// The total work is the combined size of all the paths, and upload reports its progress
		// against it on the same monitor.
		monitor.beginTask("Uploading...", (int)FileSystemManagerDialog.computeTotalSize(dialog, paths));
		dialog.success = true;
		for (File file : files) {
			// Cancel is checked before each item, so a cancel during one item takes effect at the
			// next.
			if (monitor.isCanceled() || !dialog.upload(file, path, secure, monitor)) {
				dialog.success = false;
				break;
			}
		}
		monitor.done();
		refresh(false);
	}
}
