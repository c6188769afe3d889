/*
 * Asks the module's file system manager for one element's hash by its path and keeps it in the
 * hash field for the caller to read after the run.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.xbee.models.FileSystemElement;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Gets the SHA-256 hash of a module file.
 */
final class GetHashTask extends FileSystemOperation {

	final FileSystemElement element;
	String hash;

	GetHashTask(FileSystemManagerDialog dialog, FileSystemElement element) {
		super(dialog);
		this.element = element;
	}

	@Override
	public void run(IProgressMonitor monitor) {
		hash = dialog.fileSystemManager.getHash(element.getPath());
		// A null hash means failure, and that is written to the dialog's shared success flag.
		dialog.success = hash != null;
	}
}
