package com.pelviza.xctung.xbee.dialogs;

/**
 * {@code Runnable} to set the discovery task to finished.
 * 
 */
class SetFinishedRunnable implements Runnable {
	
	// Variables.
	private XBeeDiscoveryDialog dialog;
	
	/**
	 * Class constructor. Instantiates a new {@code SetFinishedRunnable} 
	 * with the given parameters.
	 * 
	 * @param dialog The discovery dialog.
	 */
	SetFinishedRunnable(XBeeDiscoveryDialog dialog) {
		this.dialog = dialog;
	}
	
	/* 
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Lets cancelPressed run setFinished through syncExec on the UI thread, where widgets may
		// be changed.
		dialog.setFinished();
	}
	
}
