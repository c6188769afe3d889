package com.pelviza.xctung.ui.chart.throughput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.chart.ThroughputPayloadDialog;
import com.pelviza.xctung.ui.tools.ToolFixture;
import com.pelviza.xctung.xbee.ui.operations.XBeeConfigurationUI;

/**
 * A unidirectional throughput test towards a remote module of the radio stand-in, as the
 * throughput dialog starts it in API mode: every packet of the protocol's largest payload is
 * counted as sent and gives a transfer ratio record.
 */
class ThroughputThreadTest {

	private ToolFixture fixture;

	@BeforeEach
	void start() throws Exception {
		fixture = new ToolFixture(1);
	}

	@AfterEach
	void stop() {
		fixture.stop();
	}

	@Test
	void packetsToTheRemoteAreCounted() {
		XBeeDevice remote = XctungPlugin.getDefault().getXBeeDevicesManager().getRemoteXBeeDevices(fixture.local).get(0);
		ThroughputPayloadDialog payload = new ThroughputPayloadDialog(null);
		payload.setDevice(fixture.local);
		final List<String> events = new CopyOnWriteArrayList<String>();
		final List<ThroughputRecord> records = new CopyOnWriteArrayList<ThroughputRecord>();
		final ThroughputThread test = new ThroughputThread(0, fixture.local, remote.get64bitAddress(), -1, 3, false, payload);
		final long[] bytes = {0};
		run(test, events, records, bytes);

		assertEquals("[started, finished]", events.toString());
		// 802.15.4 carries 100 bytes a packet.
		assertEquals(300, bytes[0]);
		assertEquals(3, records.size());
		for (ThroughputRecord record : records)
			assertTrue(record.getInstantSpeed() > 0);
	}

	/**
	 * The loopback (the dialog's "Bidi - Loopback") checks the remote's operating mode: a remote in
	 * transparent mode echoes the packets; an address with no module is reported.
	 */
	@Test
	void loopbackChecksTheRemote() {
		XBeeDevice remote = XctungPlugin.getDefault().getXBeeDevicesManager().getRemoteXBeeDevices(fixture.local).get(0);
		XBeeConfigurationUI.setParameter(remote, "AP", "0");
		ThroughputPayloadDialog payload = new ThroughputPayloadDialog(null);
		payload.setDevice(fixture.local);
		List<String> events = new CopyOnWriteArrayList<String>();
		List<ThroughputRecord> records = new CopyOnWriteArrayList<ThroughputRecord>();
		run(new ThroughputThread(2, fixture.local, remote.get64bitAddress(), -1, 3, false, payload), events, records, new long[1]);
		assertEquals("[started, finished]", events.toString());
		assertEquals(3, records.size());
		for (ThroughputRecord record : records)
			assertTrue(record.getInstantSpeed() > 0);

		events.clear();
		run(new ThroughputThread(2, fixture.local, new XBee64BitAddress("0013A20040FFFFFF"), -1, 3, false, payload),
				events, records, new long[1]);
		assertEquals("[error Could not find any remote XBee module with the provided address., finished]", events.toString());
	}

	/**
	 * The remote's destination, pointed at this module for the loopback, is put back afterwards
	 * also when the remote is not in the devices list.
	 */
	@Test
	void loopbackRestoresTheRemoteDestination() {
		XBeeDevice remote = XctungPlugin.getDefault().getXBeeDevicesManager().getRemoteXBeeDevices(fixture.local).get(0);
		XBeeConfigurationUI.setParameter(remote, "AP", "0");
		String dh = XBeeConfigurationUI.readParameter(remote, "DH"), dl = XBeeConfigurationUI.readParameter(remote, "DL");
		XctungPlugin.getDefault().getXBeeDevicesManager().removeRemoteXBeeDevice(fixture.local, remote);
		ThroughputPayloadDialog payload = new ThroughputPayloadDialog(null);
		payload.setDevice(fixture.local);
		List<String> events = new CopyOnWriteArrayList<String>();
		run(new ThroughputThread(2, fixture.local, remote.get64bitAddress(), -1, 1, false, payload), events,
				new CopyOnWriteArrayList<ThroughputRecord>(), new long[1]);
		assertEquals("[started, finished]", events.toString());
		assertEquals(dh + dl, XBeeConfigurationUI.readParameter(remote, "DH") + XBeeConfigurationUI.readParameter(remote, "DL"));
	}

	/**
	 * Runs the test as the throughput dialog does, noting what it tells its listener.
	 */
	private void run(final ThroughputThread test, final List<String> events, final List<ThroughputRecord> records, final long[] bytes) {
		test.addListener(new ThroughputListener() {
			public void throughputStarted() { events.add("started"); }
			public void throughputFinished() { events.add("finished"); }
			public void throughputError(String message) { events.add("error " + message); }
			public void packetSent() { bytes[0] += test.getPayloadLength(); }
			public void newRecordGenerated(ThroughputRecord record) { records.add(record); }
		});
		test.start();
		fixture.runUntilDone(test, 60);
	}
}
