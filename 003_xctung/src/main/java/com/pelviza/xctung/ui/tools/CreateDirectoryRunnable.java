package com.pelviza.xctung.ui.tools;

/**
 * Runs the directory creation of the file system manager.
 */
final class CreateDirectoryRunnable implements Runnable {

	private CreateDirectoryTask task;

	CreateDirectoryRunnable(FileSystemManagerDialog dialog, CreateDirectoryTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.execute(null, false);
	}
}
