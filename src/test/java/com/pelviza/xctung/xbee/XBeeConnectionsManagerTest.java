/*
 * Checks that the add-on's connections manager opens a module's line when the first process
 * connects and closes it only when the last one leaves, and that listeners hear each step in
 * order. A fake serial line records only whether it is open, so no hardware is needed. Each test
 * takes the manager from the add-on's static accessor and drives it with named processes such as
 * "console" and "settings".
 */
package com.pelviza.xctung.xbee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeInterface;
import com.pelviza.xbee.exceptions.XBeeException;

/**
 * Connecting a local module for several processes through the add-on's
 * connections manager, as the consoles, configuration and update jobs do.
 */
class XBeeConnectionsManagerTest {

	/** A serial line that only records whether it is open. */
	private static class Line implements XBeeInterface {
		/**
		 * Set by connect and cleared by disconnect; the empty input stream and the discarding
		 * output stream mean no frames ever move.
		 */
		boolean open;
		public void connect() { open = true; }
		public void disconnect() { open = false; }
		public boolean isConnected() { return open; }
		public InputStream getInputStream() { return InputStream.nullInputStream(); }
		public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
	}

	@Test
	void theModuleStaysOpenUntilItsLastProcessLeaves() {
		Line line = new Line();
		XBeeDevice device = new XBeeDevice(line, 1000, false);
		XBeeConnectionsManager manager = XBeeAddon.getXBeeConnectionsManager();
		final List<String> events = new ArrayList<String>();
		// Each callback is recorded as "event process", so the single list checked at the end
		// proves both which events fire and their order.
		manager.addXBeeDevicesListener(new IXBeeConnectionListener() {
			public void deviceConnected(XBeeDevice d, String p) { events.add("connected " + p); }
			public void deviceAboutToDisconnect(XBeeDevice d, String p) { events.add("closing " + p); }
			public void deviceDisconnected(XBeeDevice d, String p) { events.add("disconnected " + p); }
			public void processStarted(String p, XBeeDevice d) { events.add("started " + p); }
			public void processStopped(String p, XBeeDevice d) { events.add("stopped " + p); }
		});

		// Only the first connect opens the line and fires "connected"; the second process just
		// starts on the already open device, as the expected events show.
		manager.connectDevice(device, "console");
		manager.connectDevice(device, "settings");
		assertTrue(line.open);
		assertEquals(2, manager.getRunningProcesses(device).size());

		// Another process still runs, so this only stops "console" and the line stays open.
		manager.disconnectDevice(device, "console");
		assertTrue(line.open);
		manager.disconnectDevice(device, "settings");
		assertFalse(line.open);

		manager.connectDevice(device, "console");
		manager.connectDevice(device, "update");
		// Passing true here closes the line and leaves zero running processes although "console"
		// never disconnected; the events show "closing update" before "disconnected update".
		manager.disconnectDevice(device, "update", true);
		assertFalse(line.open);
		assertEquals(0, manager.getRunningProcesses(device).size());

		// Two connections and two full shutdowns, in the order the calls above were made.
		assertEquals(List.of("connected console", "started console", "started settings", "stopped console",
				"disconnected settings", "stopped settings", "connected console", "started console",
				"started update", "closing update", "disconnected update", "stopped update"), events);
	}

	@Test
	void aProcessWhosePortFailedToOpenDoesNotKeepItOpen() {
		// Fails only on the first connect and behaves normally after that, as a port that is busy
		// once would.
		Line line = new Line() {
			boolean busy = true;
			public void connect() {
				if (busy) {
					busy = false;
					throw new XBeeException(1, "port busy");
				}
				super.connect();
			}
		};
		XBeeDevice device = new XBeeDevice(line, 1000, false);
		XBeeConnectionsManager manager = XBeeAddon.getXBeeConnectionsManager();

		// The failed "console" must not count as running: otherwise disconnecting "settings" at
		// the end would leave the line open and the last assertion would fail.
		assertThrows(XBeeException.class, () -> manager.connectDevice(device, "console"));
		manager.connectDevice(device, "settings");
		assertTrue(line.open);
		manager.disconnectDevice(device, "settings");
		assertFalse(line.open);
	}
}
