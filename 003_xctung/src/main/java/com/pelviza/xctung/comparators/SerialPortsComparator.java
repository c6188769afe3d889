/*
 * Sorts serial port entries in a JFace viewer by name, ordering COM ports by their number and
 * leaving other entries to the inherited viewer comparison.
 */
package com.pelviza.xctung.comparators;

import com.pelviza.xbee.XBee.PortInfo;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Comparator for the serial ports lists.
 */
public class SerialPortsComparator extends ViewerComparator {

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		if (e1 instanceof PortInfo && e2 instanceof PortInfo) {
			String e1_str = ((PortInfo) e1).getPortName();
			String e2_str = ((PortInfo) e2).getPortName();
			// Everything after the first "COM" is parsed as a number, so COM2 against COM11 gives
			// 2 < 11 and returns -1.
			if (e1_str.startsWith("COM") && e2_str.startsWith("COM")) {
				int v1 = Integer.valueOf(e1_str.substring(e1_str.indexOf("COM") + 3));
				int v2 = Integer.valueOf(e2_str.substring(e2_str.indexOf("COM") + 3));
				if (v1 < v2)
					return -1;
				if (v1 > v2)
					return 1;
				return 0;
			}
			// When either name lacks the COM prefix, the two name strings are passed to the base
			// comparison instead of the PortInfo objects.
			return super.compare(viewer, e1_str, e2_str);
		}
		// Elements that are not both PortInfo go to the base comparison unchanged.
		return super.compare(viewer, e1, e2);
	}
}
