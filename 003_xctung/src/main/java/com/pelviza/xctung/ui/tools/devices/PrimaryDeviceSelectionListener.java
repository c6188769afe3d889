/*
 * Forwards the first element of the local devices table selection to the panel as the chosen
 * device. An empty selection gives null, which the panel receives as is, and for a multiple
 * selection only the first device is passed.
 */
package com.pelviza.xctung.ui.tools.devices;

import com.pelviza.xbee.XBeeDevice;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * Passes the local device selected in the table to the panel.
 */
final class PrimaryDeviceSelectionListener implements ISelectionChangedListener {

	private DeviceSelectionPanel dialog;

	PrimaryDeviceSelectionListener(DeviceSelectionPanel dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void selectionChanged(SelectionChangedEvent event) {
		dialog.onLocalDeviceSelected((XBeeDevice)((IStructuredSelection)event.getSelection()).getFirstElement());
	}
}
