package com.pelviza.xctung.ui.rangetest.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.tools.ToolFixture;

/**
 * A loopback range test with a remote module of the radio stand-in, as the range test dialog
 * starts it: each packet is sent, echoed by the remote and followed by the local and remote RSSI.
 */
class RangeTestSessionTest {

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
	void loopbackPacketsComeBack() {
		XBeeDevice remote = XctungPlugin.getDefault().getXBeeDevicesManager().getRemoteXBeeDevices(fixture.local).get(0);
		RangeTestSession session = new RangeTestSession(RangeTestSession.TYPE_LOOPBACK, fixture.local,
				remote.get64bitAddress(), 200, false, 3, "range test".getBytes(), 2000, false);
		String round = "sent, received, local -50, remote -40";
		assertEquals("[" + round + ", " + round + ", " + round + ", finished]", run(session));
	}

	/**
	 * A typed 64-bit address of a remote the devices list does not hold (discovery not run).
	 */
	@Test
	void typedAddressOfAnUnlistedRemote() {
		XBeeDevice remote = XctungPlugin.getDefault().getXBeeDevicesManager().getRemoteXBeeDevices(fixture.local).get(0);
		XctungPlugin.getDefault().getXBeeDevicesManager().removeRemoteXBeeDevice(fixture.local, remote);
		RangeTestSession session = new RangeTestSession(RangeTestSession.TYPE_LOOPBACK, fixture.local,
				new XBee64BitAddress(remote.get64bitAddress().toString()), 200, false, 2, "range test".getBytes(), 2000, false);
		String round = "sent, received, local -50, remote -40";
		assertEquals("[" + round + ", " + round + ", finished]", run(session));
	}

	/**
	 * Runs the session as the range test dialog does and returns what it told its listener.
	 */
	private String run(RangeTestSession session) {
		final List<String> events = new CopyOnWriteArrayList<String>();
		session.addRangeTestListener(new IRangeTestListener() {
			public void rangeTestError(String msg) { events.add("error " + msg); }
			public void packetSent() { events.add("sent"); }
			public void packetReceived() { events.add("received"); }
			public void localRSSIRead(int value) { events.add("local " + value); }
			public void remoteRSSIRead(int value) { events.add("remote " + value); }
			public void packetLost() { events.add("lost"); }
			public void rangeTestFinished() { events.add("finished"); }
			public void transmitError() { events.add("tx error"); }
		});
		session.start();
		// The jumper dialogs before and after the session.
		assertEquals(2, fixture.runUntilDone(session, 60));
		assertFalse(session.isActive());
		return events.toString();
	}
}
