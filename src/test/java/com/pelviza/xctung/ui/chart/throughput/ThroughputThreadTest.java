package com.pelviza.xctung.ui.chart.throughput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.chart.ThroughputPayloadDialog;
import com.pelviza.xctung.ui.tools.ToolFixture;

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
		test.addListener(new ThroughputListener() {
			public void throughputStarted() { events.add("started"); }
			public void throughputFinished() { events.add("finished"); }
			public void throughputError(String message) { events.add("error " + message); }
			public void packetSent() { bytes[0] += test.getPayloadLength(); }
			public void newRecordGenerated(ThroughputRecord record) { records.add(record); }
		});
		test.start();
		fixture.runUntilDone(test, 60);

		assertEquals("[started, finished]", events.toString());
		// 802.15.4 carries 100 bytes a packet.
		assertEquals(300, bytes[0]);
		assertEquals(3, records.size());
		for (ThroughputRecord record : records)
			assertTrue(record.getInstantSpeed() > 0);
	}
}
