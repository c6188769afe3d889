package com.pelviza.xctung.ui.consoles.models;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBee64BitAddress;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * This class represents a 64 bit addresses list label provider.
 * 
 *
 */
class MACAddressListLabelProvider extends LabelProvider {

	// Private variables.
	private MACAddressListControl control;

	/**
	 * Class constructor.
	 * 
	 * @param control MAC address list control.
	 */
	MACAddressListLabelProvider(MACAddressListControl control) {
		this.control = control;
	}

	/**
	 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
	 */
	@Override
	public Image getImage(Object element) {
		// List entries have no icon.
		return null;
	}

	/**
	 * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
	 */
	@Override
	public String getText(Object element) {
		// Elements that are not 64-bit addresses get no text.
		if (element instanceof XBee64BitAddress) {
			XBee64BitAddress address = (XBee64BitAddress) element;
			// The node identifier is appended only when a local device is set and the manager
			// knows the remote device, giving "address (identifier)".
			if (control.device != null) {
				XBeeDevice remoteDevice = control.devicesManager.getRemoteXbeeDevice(control.device, address);
				if (remoteDevice != null)
					return address.toString()+" ("+remoteDevice.getNodeIdentifier()+")"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			return address.toString();
		}
		return null;
	}
}
