package com.pelviza.xctung.ui.tools.devices;

import com.pelviza.xbee.XBeeDevice;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * This class implements the ISelectionChangedListener Interface
 * for the device table.
 */
final class DeviceTableSelectionListener implements ISelectionChangedListener {
	
	private DeviceSelectionPanel dialog;
	
	/**
	 * Instantiate this object.
	 * 
	 * @param dialog The device selection panel.
	 */
	DeviceTableSelectionListener(DeviceSelectionPanel dialog) {
		this.dialog = dialog;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
	 */
	@Override 
	public final void selectionChanged(SelectionChangedEvent event) {
		// Only the first element is used. An empty selection gives null, which is passed to the
		// panel as it is. The cast assumes a StructuredSelection.
		XBeeDevice localDevice = (XBeeDevice)((StructuredSelection)event.getSelection()).getFirstElement();

		// Hands the chosen device to the panel.
		dialog.selectLocalDevice(localDevice);
	}
}
