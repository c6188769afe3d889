package com.pelviza.xctung.ui.tools;

/**
 * Refreshes the file system manager dialog.
 */
final class RefreshRunnable implements Runnable {
	private FileSystemOperation owner;
	private final boolean refresh;
	
	/**
	 * Class constructor. Instantiates a new {@code RefreshRunnable} object with the provided parameters.
	 * 
	 * @param owner
	 * @param refresh
	 */
	RefreshRunnable(FileSystemOperation owner, boolean refresh) {
		this.owner = owner;
		this.refresh = refresh;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// The owner's dialog is read when this runs, not when the runnable is constructed.
		FileSystemManagerDialog.refreshTable(owner.dialog, refresh);
	}
}
