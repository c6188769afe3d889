package com.pelviza.xctung.xbee.operations;

/**
 * Thread that executes the format task of a {@link FileSystemManager}.
 */
class FormatTaskThread extends Thread {
	private FileSystemManager manager;
	/**
	 * Runs the manager's format task on a separate thread.
	 */
	FormatTaskThread(FileSystemManager manager) { this.manager = manager; }
	@Override
	public void run() { manager.formatTask.run(); }
}
