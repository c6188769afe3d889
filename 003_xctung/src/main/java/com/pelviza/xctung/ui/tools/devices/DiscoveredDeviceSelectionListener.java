package com.pelviza.xctung.ui.tools.devices;

import com.pelviza.xbee.XBeeDevice;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * This class implements the SelectionAdapter Interface
 * for the discovered devices combo.
 */
final class DiscoveredDeviceSelectionListener extends SelectionAdapter {
	
	private DeviceSelectionPanel dialog;
	
	/**
	 * Instantiate this object.
	 * 
	 * @param dialog The device selection panel.
	 */
	DiscoveredDeviceSelectionListener(DeviceSelectionPanel dialog) {
		this.dialog = dialog;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public final void widgetSelected(SelectionEvent event) {
		// The combo keys each device by its displayed text. A label with no data attached, such as
		// a placeholder entry, sets remoteDevice to null.
		dialog.remoteDevice = (XBeeDevice)dialog.discoveredDevicesCombo.getData(dialog.discoveredDevicesCombo.getText());
		dialog.validateSelection();
	}
}
