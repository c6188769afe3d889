package com.pelviza.xctung.xbee.operations;

/**
 * Thread that executes the transfer task of a {@link FileSystemManager}.
 */
class FileSystemManager$1 extends Thread {
	private FileSystemManager manager;
	/**
	 * Runs the manager's transfer task on a separate thread.
	 */
	FileSystemManager$1(FileSystemManager manager) { this.manager = manager; }
	@Override
	public void run() { manager.transferTask.run(); }
}
