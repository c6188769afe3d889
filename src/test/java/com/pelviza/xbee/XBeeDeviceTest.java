package com.pelviza.xbee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.xbee.RadioModule;

/**
 * Drives the library against the radio module stand-in (stubs/radio-module) as the program
 * does: API frames (plain or escaped) and AT command mode.
 */
class XBeeDeviceTest {

	private static final int[] BAUD = {9600};
	private static final int[] DATA = {8};
	private static final int[] PARITY = {0};
	private static final int[] STOP = {1};
	private static final int[] FLOW = {0};

	private Process radio;
	private String port;
	private XBeeDevice device;

	@BeforeEach
	void startRadio() throws Exception {
		File dir = new File(System.getProperty("java.io.tmpdir"), "xbee-test-" + System.nanoTime());
		dir.mkdirs();
		port = new File(dir, "ttyXB").getPath();
		radio = RadioModule.start(port, 2);
	}

	@AfterEach
	void stopRadio() {
		if (device != null)
			device.disconnect();
		radio.destroy();
	}

	private XBeeDevice find() {
		return XBee.getXBeeDevice(port, BAUD, DATA, PARITY, STOP, FLOW);
	}

	@Test
	void openModuleAndReadInfo() {
		device = find();

		assertEquals(XBeeMode.API, device.getMode());
		// The stand-in's address is made from its link name (ttyXB).
		assertEquals("0011223344B50D01", device.getAddressString());
		assertEquals("LOCAL", device.getNodeIdentifier());
		assertEquals("0x42", device.getHardwareVersionString());
		assertEquals("2012", device.getFirmwareVersion());
		assertEquals(XBeeProtocol.RAW_802_15_4, device.getXBeeProtocol());
		assertEquals(XBeeDeviceType.COORDINATOR, device.getDeviceType());
		assertTrue(device.isConnected());
	}

	@Test
	void readAndWriteSetting() {
		device = find();

		String name = HexUtils.byteArrayToHexString("KITCHEN".getBytes());
		assertEquals(ATCommandStatus.OK, device.setParameter("NI", name));
		assertEquals(name, device.readParameter("NI"));
		// A command the module refuses reads as null.
		assertNull(device.readParameter("ZZ"));
	}

	@Test
	void discoverRemotes() throws Exception {
		device = find();
		List<XBeeDevice> found = new ArrayList<>();
		CountDownLatch finished = new CountDownLatch(1);

		// No fixed time (as the range test's discovery asks): each round ends with the module's empty answer.
		new NodeDiscovery(device, 2, -1).discoverDevices(new NodeDiscovery.INodeDiscoveryListener() {
			@Override
			public void deviceDiscovered(XBeeDevice local, XBeeDevice remote) {
				found.add(remote);
			}

			@Override
			public void discoveryError(XBeeDevice local, String error) {
			}

			@Override
			public void discoveryFinished(XBeeDevice local) {
				finished.countDown();
			}
		});

		assertTrue(finished.await(8, TimeUnit.SECONDS));
		assertEquals(2, found.size());
		XBeeDevice remote = found.get(0);
		assertEquals("0011223344B50D02", remote.getAddressString());
		assertEquals("REMOTE-1", remote.getNodeIdentifier());
		assertTrue(remote.isRemote());
		// Remote settings go through remote AT command frames.
		assertEquals(HexUtils.byteArrayToHexString("REMOTE-1".getBytes()), remote.readParameter("NI"));
	}

	@Test
	void escapedFramesAreDecoded() {
		device = find();
		device.setParameter("AP", "2");
		device.disconnect();
		device = find();
		// Bytes that are escaped on the wire, both ways.
		String value = "7E7D1113";
		device.setParameter("NI", value);

		assertEquals(XBeeMode.API_ESCAPE, device.getMode());
		assertEquals(value, device.readParameter("NI"));
	}

	@Test
	void transparentModeUsesCommandMode() throws Exception {
		device = find();
		device.setParameter("AP", "0");
		device.disconnect();
		device = find();

		assertEquals(XBeeMode.AT, device.getMode());
		assertEquals("LOCAL", device.getNodeIdentifier());
		assertEquals("LOCAL", device.readParameter("NI", true));
		assertTrue(!device.isInATCommandMode());
	}

	@Test
	void apiDeviceReadsInfoInCommandMode() throws Exception {
		device = find();
		device.enterATCommandMode();
		device.readDeviceInfo();

		// In command mode the module answers the node identifier as text, not as hexadecimal.
		assertEquals("LOCAL", device.getNodeIdentifier());
	}

	@Test
	void portIsLeftToRawReadsWhenIdle() throws Exception {
		device = find();
		device.readParameter("NI");
		// The recovery and bootloader code talks to the port itself once the device is idle.
		AbstractXBeeSerialPort serialPort = (AbstractXBeeSerialPort) device.getXBeeInterface();
		Thread.sleep(XBee.getGuardTime() + 100);
		serialPort.writeData("+++".getBytes());
		serialPort.setReadTimeout(XBee.getGuardTime() + 2000);
		byte[] data = new byte[3];

		assertEquals(3, serialPort.readDataBlocking(data));
		assertEquals("OK\r", new String(data));
	}

	@Test
	void wrongPortEndsInPortError() {
		XBeeException e = assertThrows(XBeeException.class,
				() -> XBee.getXBeeDevice("/nonexistent/ttyXB", BAUD, DATA, PARITY, STOP, FLOW));
		assertEquals(10, e.getErrorCode());
		assertTrue(e.getMessage().contains(XBeeException.getTypeString(10)));
	}
}
