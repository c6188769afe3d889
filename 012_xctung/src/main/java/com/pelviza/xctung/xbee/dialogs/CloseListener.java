package com.pelviza.xctung.xbee.dialogs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * {@code SelectionAdapter} for the close discovery dialog button.
 * 
 */
class CloseListener extends SelectionAdapter {
	
	// Variables.
	private XBeeDiscoveryDialog dialog;
	
	/**
	 * Class constructor. Instantiates a new {@code CloseListener} 
	 * with the given parameters.
	 * 
	 * @param dialog The discovery dialog.
	 */
	CloseListener(XBeeDiscoveryDialog dialog) {
		this.dialog = dialog;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(SelectionEvent event) {
		// Stops discovery before waking a waiter, so it does not resume while devices are still
		// arriving.
		dialog.deviceDiscovery.stopProcess();
		// notify needs the dialog's monitor held, or it throws IllegalMonitorStateException.
		synchronized (dialog) {
			dialog.notify();
		}
		dialog.close();
	}
}
