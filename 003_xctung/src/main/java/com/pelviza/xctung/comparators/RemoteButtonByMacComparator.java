/*
 * Orders remote buttons by MAC text, ignoring case, with buttons that have no MAC sorted to the
 * end.
 */
package com.pelviza.xctung.comparators;

import com.pelviza.xctung.ui.configuration.RemoteXBeeButton;

import java.util.Comparator;

/**
 * Comparator that sorts remote buttons by MAC.
 * 
 * @see RemoteXBeeButton
 */
public class RemoteButtonByMacComparator implements Comparator<RemoteXBeeButton> {

	@Override
	public int compare(RemoteXBeeButton o1, RemoteXBeeButton o2) {
		// A null MAC counts as greater than any MAC, so those buttons gather after all others; two
		// nulls compare equal.
		if (o1.getMAC() == null && o2.getMAC() == null)
			return 0;
		if (o1.getMAC() == null)
			return 1;
		if (o2.getMAC() == null)
			return -1;

		return String.CASE_INSENSITIVE_ORDER.compare(o1.getMAC(), o2.getMAC());
	}
}
