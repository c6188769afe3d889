package com.pelviza.xctung.ui.tools;

/**
 * Runs the remote directory listing of the file system manager.
 */
final class ListDirectoryRunnable implements Runnable {

	private ListDirectoryTask task;

	ListDirectoryRunnable(FileSystemManagerDialog dialog, ListDirectoryTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.execute(null, false);
	}
}
