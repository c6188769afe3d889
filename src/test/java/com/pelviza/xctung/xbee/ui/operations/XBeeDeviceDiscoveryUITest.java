/*
 * Checks XBeeDeviceDiscoveryUI in two ways: how it turns the wizard's label lists into numeric
 * serial values, and how it reports a search over several ports to a listener. The label test
 * needs no module. The search test starts a radio module process on one port and passes a second
 * port path with nothing behind it.
 */
package com.pelviza.xctung.xbee.ui.operations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.xbee.RadioModule;
import com.pelviza.xctung.xbee.operations.XBeeDeviceDiscovery.IDeviceDiscoveryListener;

/**
 * The discovery that the add-device and discovery dialogs run: the serial
 * settings chosen in the wizard and the search of the radio stand-in
 * (stubs/radio-module) on its port.
 */
class XBeeDeviceDiscoveryUITest {

	private static ArrayList<String> list(String... values) {
		return new ArrayList<String>(Arrays.asList(values));
	}

	@Test
	void wizardLabelsBecomeSerialValues() {
		// Labels that cannot be converted are dropped: three baud labels give two rates because
		// "fast" is skipped, and "Bogus" leaves two parities; "1.5" stop bits becomes 3 and
		// "Xon/Xoff" flow becomes 12.
		XBeeDeviceDiscoveryUI discovery = new XBeeDeviceDiscoveryUI(list("/dev/ttyS0"),
				list("9600", "115200", "fast"), list("8", "7"), list("None", "Even", "Bogus"),
				list("1", "1.5"), list("Hardware", "Xon/Xoff", "None"));

		assertArrayEquals(new int[] {9600, 115200}, discovery.getBaudRates());
		assertArrayEquals(new int[] {8, 7}, discovery.getDataBits());
		assertArrayEquals(new int[] {0, 2}, discovery.getParities());
		assertArrayEquals(new int[] {1, 3}, discovery.getStopBits());
		assertArrayEquals(new int[] {3, 12, 0}, discovery.getFlowControls());
	}

	@Test
	void theDialogHearsOfTheModuleOnTheSelectedPort() throws Exception {
		File dir = new File(System.getProperty("java.io.tmpdir"), "addon-test-" + System.nanoTime());
		dir.mkdirs();
		String port = new File(dir, "ttyRADIO").getPath();
		Process radio = RadioModule.start(port, 1);
		try {
			// A thread-safe list, since the listener is called from the search threads.
			final List<String> events = new CopyOnWriteArrayList<String>();
			XBeeDeviceDiscoveryUI discovery = new XBeeDeviceDiscoveryUI(list(port, dir.getPath() + "/ttyNONE"),
					list("9600"), list("8"), list("None"), list("1"), list("None"));
			discovery.discoverDevices(new IDeviceDiscoveryListener() {
				public void deviceDiscovered(XBeeDevice device) { events.add("found " + device.getNodeIdentifier()); }
				public void discoveryFinished() { events.add("finished"); }
				public void discoveryError(String error) { events.add("error"); }
			});
			// Polls every 100 ms for at most 300 rounds, about 30 seconds, then asserts on
			// whatever has arrived.
			for (int i = 0; i < 300 && !discovery.hasFinished(); i++)
				Thread.sleep(100);

			// Each port is searched on its own thread; the empty one reports an error.
			assertEquals(3, events.size());
			assertTrue(events.containsAll(Arrays.asList("found LOCAL", "error")));
			// The found and error events may arrive in either order, but finished must come after
			// both.
			assertEquals("finished", events.get(2));
		} finally {
			radio.destroy();
		}
	}
}
