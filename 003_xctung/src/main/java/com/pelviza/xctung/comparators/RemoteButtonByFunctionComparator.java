/*
 * Orders remote buttons by their function text, ignoring case, with buttons that have no function
 * placed last.
 */
package com.pelviza.xctung.comparators;

import com.pelviza.xctung.ui.configuration.RemoteXBeeButton;

import java.util.Comparator;

/**
 * Comparator that sorts remote buttons by function.
 * 
 * @see RemoteXBeeButton
 */
public class RemoteButtonByFunctionComparator implements Comparator<RemoteXBeeButton> {

	@Override
	public int compare(RemoteXBeeButton o1, RemoteXBeeButton o2) {
		// Two missing functions tie; otherwise a null function sorts after any non-null one, e.g.
		// "Relay" against null returns -1.
		if (o1.getFunction() == null && o2.getFunction() == null)
			return 0;
		if (o1.getFunction() == null)
			return 1;
		if (o2.getFunction() == null)
			return -1;

		return String.CASE_INSENSITIVE_ORDER.compare(o1.getFunction(), o2.getFunction());
	}
}
