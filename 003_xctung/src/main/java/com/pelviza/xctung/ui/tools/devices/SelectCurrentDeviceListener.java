package com.pelviza.xctung.ui.tools.devices;

import com.pelviza.xbee.XBeeDevice;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableItem;

/**
 * This class implements the SelectionAdapter Interface
 * and selects the current local device in the device table.
 */
final class SelectCurrentDeviceListener extends SelectionAdapter {
	
	private DeviceSelectionPanel dialog;
	
	/**
	 * Instantiate this object.
	 * 
	 * @param dialog The device selection panel.
	 */
	SelectCurrentDeviceListener(DeviceSelectionPanel dialog) {
		this.dialog = dialog;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public final void widgetSelected(SelectionEvent event) {
		// Refresh the selection state before reading localDevice.
		dialog.updateSelectionState();
		if (dialog.localDevice == null)
			return;
		
		boolean contains = false;
		// The cast assumes every table item holds an XBeeDevice as its data.
		for (TableItem item : dialog.deviceTableViewer.getTable().getItems())
			if (((XBeeDevice)item.getData()).equals(dialog.localDevice)) {
				contains = true;
				break;
			}
		
		// When the current device is not listed, clear the table selection rather than select a
		// device that is not shown.
		if (!contains) {
			dialog.deviceTableViewer.setSelection(null);
			return;
		}
		
		dialog.selectLocalDevice(dialog.localDevice);
	}
}
