package com.pelviza.xctung.xbee.dialogs;

import com.pelviza.xctung.xbee.XBeePlugin;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * {@code SelectionAdapter} for the device not found discovery dialog link.
 * 
 */
class DeviceNotFoundListener extends SelectionAdapter {
	
	/**
	 * Class constructor. Instantiates a new {@code DeviceNotFoundListener} 
	 * with the given parameters.
	 * 
	 * @param dialog The discovery dialog.
	 */
	DeviceNotFoundListener(XBeeDiscoveryDialog dialog) {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(SelectionEvent event) {
		// Parented to the display's active shell at click time; the dialog passed to the
		// constructor is not kept.
		DeviceNotFoundDialog deviceNotfoundDialog = new DeviceNotFoundDialog(XBeePlugin.getStandardDisplay().getActiveShell());
		deviceNotfoundDialog.open();
	}
}
