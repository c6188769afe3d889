package com.pelviza.xctung.xbee.dialogs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * {@code SelectionAdapter} implementation for the device selection checkbox.
 * 
 */
class CheckBoxListener extends SelectionAdapter {
	
	private XBeeDiscoveryDialog.LocalDeviceControl control;
	
	/**
	 * Class constructor. Instantiates a new {@code CheckBoxListener} with the
	 * given parameters.
	 * 
	 * @param control The device control.
	 */
	CheckBoxListener(XBeeDiscoveryDialog.LocalDeviceControl control) {
		this.control = control;
	}
	
	/* 
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		// The checkbox has already toggled when this fires, so its current state says whether to
		// add or remove the device.
		if (control.checkBox.getSelection())
			control.handleAddDeviceChecked();
		else
			control.handleAddDeviceUnChecked();
	}
}
