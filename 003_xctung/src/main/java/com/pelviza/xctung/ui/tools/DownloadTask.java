/*
 * File system operation that downloads module elements in list order, reporting progress against
 * their combined size. It stops at the first failure or cancel, and always refreshes the local
 * table at the end.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.xbee.models.FileSystemElement;
import java.io.File;
import java.util.ArrayList;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Downloads files and directories of the module to a local directory.
 */
final class DownloadTask extends FileSystemOperation {

	private final ArrayList<FileSystemElement> elements;
	private final File directory;

	DownloadTask(FileSystemManagerDialog dialog, ArrayList<FileSystemElement> elements, File directory) {
		super(dialog);
		this.elements = elements;
		this.directory = directory;
	}

	@Override
	public void run(IProgressMonitor monitor) {
		monitor.beginTask("Downloading...", (int)FileSystemManagerDialog.computeTotalSize(dialog, elements));
		// success starts true and turns false on the first failed or cancelled element. Example:
		// with three elements where the second fails, the third is never tried.
		dialog.success = true;
		for (FileSystemElement element : elements) {
			if (monitor.isCanceled() || !dialog.download(element, directory, monitor)) {
				dialog.success = false;
				break;
			}
		}
		monitor.done();
		// The refresh runs even after a failure, so elements finished before it still show up.
		refresh(true);
	}
}
