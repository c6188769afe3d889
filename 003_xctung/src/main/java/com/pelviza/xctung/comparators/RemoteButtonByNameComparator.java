/*
 * Orders remote buttons by the node identifier of their attached XBee device, ignoring case;
 * buttons without a device go last.
 */
package com.pelviza.xctung.comparators;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.ui.configuration.RemoteXBeeButton;

import java.util.Comparator;

/**
 * Comparator that sorts remote buttons by NI.
 * 
 * @see RemoteXBeeButton
 */
public class RemoteButtonByNameComparator implements Comparator<RemoteXBeeButton> {

	@Override
	public int compare(RemoteXBeeButton o1, RemoteXBeeButton o2) {
		XBeeDevice device1 = o1.getXBeeDevice();
		XBeeDevice device2 = o2.getXBeeDevice();
		
		// The null checks are on the device, not on the identifier: a missing device sorts after
		// any present one, and two missing devices tie.
		if (device1 == null && device2 == null)
			return 0;
		if (device1 == null)
			return 1;
		if (device2 == null)
			return -1;

		return String.CASE_INSENSITIVE_ORDER.compare(device1.getNodeIdentifier(), device2.getNodeIdentifier());
	}
}
