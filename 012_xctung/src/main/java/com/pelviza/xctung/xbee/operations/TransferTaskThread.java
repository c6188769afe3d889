package com.pelviza.xctung.xbee.operations;

/**
 * Thread that executes the transfer task of a {@link FileSystemManager}.
 */
class TransferTaskThread extends Thread {
	private FileSystemManager manager;
	/**
	 * Runs the manager's transfer task on a separate thread.
	 */
	TransferTaskThread(FileSystemManager manager) { this.manager = manager; }
	@Override
	public void run() { manager.transferTask.run(); }
}
