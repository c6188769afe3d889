package com.pelviza.xctung.ui.tools.devices;

import com.pelviza.xbee.XBeeDevice;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * This class implements the ISelectionChangedListener Interface
 * and forwards the selected device to the panel.
 */
final class LocalDeviceSelectionListener implements ISelectionChangedListener {
	
	private DeviceSelectionPanel dialog;
	
	/**
	 * Instantiate this object.
	 * 
	 * @param dialog The device selection panel.
	 */
	LocalDeviceSelectionListener(DeviceSelectionPanel dialog) {
		this.dialog = dialog;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
	 */
	@Override 
	public final void selectionChanged(SelectionChangedEvent event) {
		// Only the first element is forwarded. An empty selection gives null, and the cast assumes
		// a StructuredSelection.
		XBeeDevice device = (XBeeDevice)((StructuredSelection)event.getSelection()).getFirstElement();

		dialog.onRemoteDeviceSelected(device);
	}
}
