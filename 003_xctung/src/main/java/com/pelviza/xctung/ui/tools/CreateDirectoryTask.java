package com.pelviza.xctung.ui.tools;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Creates a directory in the working directory of the module.
 */
final class CreateDirectoryTask extends FileSystemOperation {

	private final String name;

	CreateDirectoryTask(FileSystemManagerDialog dialog, String name) {
		super(dialog);
		this.name = name;
	}

	@Override
	public void run(IProgressMonitor monitor) {
		dialog.success = dialog.fileSystemManager.makeDirectory(name);
	}
}
