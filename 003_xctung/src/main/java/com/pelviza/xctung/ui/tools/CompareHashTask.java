/*
 * File system operation that reads the module's hash for an element path and computes a hash of a
 * local file. It leaves the comparison result in the dialog's shared success flag, which the
 * caller reads afterwards.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.xbee.models.FileSystemElement;
import java.io.File;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Compares the SHA-256 hash of a module file with the hash of a local file.
 */
final class CompareHashTask extends FileSystemOperation {

	final File file;
	final FileSystemElement element;
	String remoteHash;
	String localHash;

	CompareHashTask(FileSystemManagerDialog dialog, File file, FileSystemElement element) {
		super(dialog);
		this.file = file;
		this.element = element;
	}

	@Override
	public void run(IProgressMonitor monitor) {
		remoteHash = dialog.fileSystemManager.getHash(element.getPath());
		localHash = FileSystemManagerDialog.computeFileHash(dialog, file);
		// The module hash is trimmed and compared ignoring case, so "AB12\n" matches "ab12". A
		// null module hash gives false.
		dialog.success = remoteHash != null && remoteHash.trim().equalsIgnoreCase(localHash);
	}
}
