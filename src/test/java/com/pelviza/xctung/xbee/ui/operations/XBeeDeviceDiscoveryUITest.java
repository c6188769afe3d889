package com.pelviza.xctung.xbee.ui.operations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The serial settings chosen in the discovery wizard, as the discovery reads
 * them: labels become values and unknown entries are dropped.
 */
class XBeeDeviceDiscoveryUITest {

	private static ArrayList<String> list(String... values) {
		return new ArrayList<String>(Arrays.asList(values));
	}

	@Test
	void wizardLabelsBecomeSerialValues() {
		XBeeDeviceDiscoveryUI discovery = new XBeeDeviceDiscoveryUI(list("/dev/ttyS0"),
				list("9600", "115200", "fast"), list("8", "7"), list("None", "Even", "Bogus"),
				list("1", "1.5"), list("Hardware", "Xon/Xoff", "None"));

		assertArrayEquals(new int[] {9600, 115200}, discovery.getBaudRates());
		assertArrayEquals(new int[] {8, 7}, discovery.getDataBits());
		assertArrayEquals(new int[] {0, 2}, discovery.getParities());
		assertArrayEquals(new int[] {1, 3}, discovery.getStopBits());
		assertArrayEquals(new int[] {3, 12, 0}, discovery.getFlowControls());
	}
}
