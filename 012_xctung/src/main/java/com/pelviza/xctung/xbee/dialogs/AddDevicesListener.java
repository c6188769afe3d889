package com.pelviza.xctung.xbee.dialogs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * {@code SelectionAdapter} for the add devices discovery dialog button.
 * 
 */
class AddDevicesListener extends SelectionAdapter {
	
	// Variables.
	private XBeeDiscoveryDialog dialog;
	
	/**
	 * Class constructor. Instantiates a new {@code AddDevicesListener} 
	 * with the given parameters.
	 * 
	 * @param dialog The discovery dialog.
	 */
	AddDevicesListener(XBeeDiscoveryDialog dialog) {
		this.dialog = dialog; 
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(SelectionEvent event) {
		// Set before notify, so a thread woken from waiting on the dialog sees the flag once it
		// reacquires the monitor.
		dialog.addDevices = true;
		synchronized (dialog) {
			dialog.notify();
		}
		dialog.close();
	}
}
