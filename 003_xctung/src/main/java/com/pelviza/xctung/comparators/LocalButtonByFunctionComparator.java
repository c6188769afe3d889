/*
 * Orders local buttons by their function text, ignoring case, with buttons that have no function
 * placed last.
 */
package com.pelviza.xctung.comparators;

import com.pelviza.xctung.ui.configuration.LocalXBeeButton;

import java.util.Comparator;

/**
 * Comparator that sorts local buttons by function.
 * 
 * @see LocalXBeeButton
 */
public class LocalButtonByFunctionComparator implements Comparator<LocalXBeeButton> {

	@Override
	public int compare(LocalXBeeButton o1, LocalXBeeButton o2) {
		// Two missing functions tie; otherwise a null function sorts after any non-null one, e.g.
		// null against "Relay" returns 1.
		if (o1.getFunction() == null && o2.getFunction() == null)
			return 0;
		if (o1.getFunction() == null)
			return 1;
		if (o2.getFunction() == null)
			return -1;

		return String.CASE_INSENSITIVE_ORDER.compare(o1.getFunction(), o2.getFunction());
	}
}
