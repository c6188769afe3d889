package com.pelviza.xctung.xbee.dialogs;

/**
 * {@code Runnable} to notify when the discovery process finished.
 * 
 */
class DiscoveryFinishedRunnable implements Runnable {
	
	// Variables.
	private XBeeDiscoveryDialog dialog;
	
	/**
	 * Class constructor. Instantiates a new {@code DiscoveryFinishedRunnable} 
	 * with the given parameters.
	 * 
	 * @param dialog The discovery dialog.
	 */
	DiscoveryFinishedRunnable(XBeeDiscoveryDialog dialog) {
		this.dialog = dialog;
	}

	/* 
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		try {
			// Skipped when cancel already marked the search finished.
			if (dialog.isFinished())
				return;
			else
				dialog.setFinished();
		} catch (Exception e) {
			// Swallowed so no exception reaches syncExec and the discovery thread.
			return;
		}
	}
}
