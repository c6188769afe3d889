/*
 * Asks the device selection panel to reload its local devices table when the button is selected;
 * the event itself is not used.
 */
package com.pelviza.xctung.ui.tools.devices;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Reloads the local devices table.
 */
final class RefreshListener extends SelectionAdapter {

	private DeviceSelectionPanel dialog;

	RefreshListener(DeviceSelectionPanel dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent event) {
		dialog.refreshLocalDevices();
	}
}
