/*
 * Orders local buttons by port information: when both ports fit the COM pattern their numbers are
 * compared, otherwise the text is compared ignoring case, and missing port info sorts last.
 */
package com.pelviza.xctung.comparators;

import com.pelviza.xctung.ui.configuration.LocalXBeeButton;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalButtonByPortComparator implements Comparator<LocalXBeeButton> {

	@Override
	public int compare(LocalXBeeButton o1, LocalXBeeButton o2) {
		if (o1.getPortInfo() == null && o2.getPortInfo() == null)
			return 0;
		if (o1.getPortInfo() == null)
			return 1;
		if (o2.getPortInfo() == null)
			return -1;

		// Group 1 captures the one to three digits after COM, and group 2 takes any trailing text,
		// which the comparison ignores, so "COM3 a" and "COM3 b" tie.
		Pattern pattern = Pattern.compile("COM([0-9]{1,3})(.*)");
		Matcher m1 = pattern.matcher(o1.getPortInfo());
		Matcher m2 = pattern.matcher(o2.getPortInfo());
		// Comparing numbers puts COM9 before COM10, where plain text would put COM10 first; if
		// only one side matches, the text fallback decides.
		if (m1.matches() && m2.matches()) {
			int port1 = Integer.valueOf(m1.group(1));
			int port2 = Integer.valueOf(m2.group(1));
			
			if (port1 < port2)
				return -1;
			if (port1 == port2)
				return 0;
			return 1;
		}
		return String.CASE_INSENSITIVE_ORDER.compare(o1.getPortInfo(), o2.getPortInfo());
	}
}
