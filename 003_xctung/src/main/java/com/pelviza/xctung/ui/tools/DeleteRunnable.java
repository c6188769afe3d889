package com.pelviza.xctung.ui.tools;

/**
 * Runs the deletion of the file system manager.
 */
final class DeleteRunnable implements Runnable {

	private DeleteTask task;

	DeleteRunnable(FileSystemManagerDialog dialog, DeleteTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.execute(null, false);
	}
}
