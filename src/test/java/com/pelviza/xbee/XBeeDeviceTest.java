package com.pelviza.xbee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

/**
 * Drives the library against a small module answering on a pseudo-terminal
 * pair (socat): API frames (plain or escaped) or AT command mode.
 */
class XBeeDeviceTest {

	private static final int[] BAUD = {9600};
	private static final int[] DATA = {8};
	private static final int[] PARITY = {0};
	private static final int[] STOP = {1};
	private static final int[] FLOW = {0};

	private Process socat;
	private String port;
	private Module module;
	private XBeeDevice device;
	private int guardTime;

	@BeforeEach
	void openPty() throws Exception {
		File dir = new File(System.getProperty("java.io.tmpdir"), "xbee-test-" + System.nanoTime());
		dir.mkdirs();
		port = new File(dir, "app").getPath();
		String modulePath = new File(dir, "module").getPath();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + modulePath).start();
		for (int i = 0; i < 50 && !(new File(port).exists() && new File(modulePath).exists()); i++)
			Thread.sleep(100);
		module = new Module(modulePath);
		guardTime = (int) XBee.getGuardTime();
		XBee.setGuardTime(200);
	}

	@AfterEach
	void closePty() {
		if (device != null)
			device.disconnect();
		module.running = false;
		socat.destroy();
		XBee.setGuardTime(guardTime);
	}

	@Test
	void openModuleAndReadInfo() {
		module.start(1);
		device = XBee.getXBeeDevice(port, BAUD, DATA, PARITY, STOP, FLOW);

		assertInstanceOf(ZigBeeDevice.class, device);
		assertEquals(XBeeMode.API, device.getMode());
		assertEquals("0013A20040A1B2C3", device.getAddressString());
		assertEquals("LOCAL", device.getNodeIdentifier());
		assertEquals(XBeeProtocol.ZIGBEE, device.getXBeeProtocol());
		assertEquals("100D", device.getFirmwareVersion());
		assertEquals(XBeeDeviceType.COORDINATOR, device.getDeviceType());
		assertTrue(device.isConnected());
	}

	@Test
	void readAndWriteSetting() {
		module.start(1);
		device = XBee.getXBeeDevice(port, BAUD, DATA, PARITY, STOP, FLOW);

		String name = HexUtils.byteArrayToHexString("KITCHEN".getBytes(StandardCharsets.US_ASCII));
		assertEquals(ATCommandStatus.OK, device.setParameter("NI", name));
		assertEquals(name, device.readParameter("NI"));
		// A command the module refuses reads as null.
		assertNull(device.readParameter("ZZ"));
	}

	@Test
	void discoverRemotes() throws Exception {
		module.start(1);
		device = XBee.getXBeeDevice(port, BAUD, DATA, PARITY, STOP, FLOW);
		List<XBeeDevice> found = new ArrayList<>();
		CountDownLatch finished = new CountDownLatch(1);

		new NodeDiscovery(device, 1, 1500).discoverDevices(new NodeDiscovery.INodeDiscoveryListener() {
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

		assertTrue(finished.await(5, TimeUnit.SECONDS));
		assertEquals(2, found.size());
		XBeeDevice router = found.get(0);
		assertInstanceOf(ZigBeeDevice.class, router);
		assertEquals("0013A20040000001", router.getAddressString());
		assertEquals("ROUTER1", router.getNodeIdentifier());
		assertEquals(XBeeDeviceType.ROUTER, router.getDeviceType());
		assertEquals(XBeeDeviceType.END_DEVICE, found.get(1).getDeviceType());
		// Remote settings go through remote AT command frames.
		assertEquals(HexUtils.byteArrayToHexString("ROUTER1".getBytes()), router.readParameter("NI"));
	}

	@Test
	void portIsLeftToRawReadsWhenIdle() throws Exception {
		module.start(1);
		device = XBee.getXBeeDevice(port, BAUD, DATA, PARITY, STOP, FLOW);
		device.readParameter("NI");
		// The recovery and bootloader code reads the port itself once the device is idle.
		Thread.sleep(400);
		module.line.write("BL >".getBytes());
		AbstractXBeeSerialPort serialPort = (AbstractXBeeSerialPort) device.getXBeeInterface();
		serialPort.setReadTimeout(1000);
		byte[] data = new byte[4];

		assertEquals(4, serialPort.readDataBlocking(data));
		assertEquals("BL >", new String(data));
	}

	@Test
	void wrongPortEndsInPortError() {
		XBeeException e = assertThrows(XBeeException.class,
				() -> XBee.getXBeeDevice("/nonexistent/ttyXB", BAUD, DATA, PARITY, STOP, FLOW));
		assertEquals(10, e.getErrorCode());
		assertTrue(e.getMessage().contains(XBeeException.getTypeString(10)));
	}

	@Test
	void escapedFramesAreDecoded() {
		// The serial number holds bytes that must be escaped on the wire.
		module.settings.put("SL", new byte[] {0x7E, 0x7D, 0x11, 0x13});
		module.start(2);
		device = XBee.getXBeeDevice(port, BAUD, DATA, PARITY, STOP, FLOW);

		assertEquals(XBeeMode.API_ESCAPE, device.getMode());
		assertEquals("0013A2007E7D1113", device.getAddressString());
	}

	@Test
	void transparentModeUsesCommandMode() {
		module.start(0);
		device = XBee.getXBeeDevice(port, BAUD, DATA, PARITY, STOP, FLOW);

		assertEquals(XBeeMode.AT, device.getMode());
		assertEquals("LOCAL", device.getNodeIdentifier());
		assertEquals(XBeeProtocol.ZIGBEE, device.getXBeeProtocol());
		assertEquals("1", device.readParameter("CE"));
	}

	/**
	 * A module answering AT commands from its settings: API frames when its
	 * AP setting is 1 or 2, AT command mode when it is 0.
	 */
	private static class Module extends Thread {

		final Map<String, byte[]> settings = new HashMap<>();
		final RandomAccessFile line;
		volatile boolean running = true;
		int ap;

		Module(String path) throws IOException {
			line = new RandomAccessFile(path, "rw");
			settings.put("SH", new byte[] {0x00, 0x13, (byte) 0xA2, 0x00});
			settings.put("SL", new byte[] {0x40, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3});
			settings.put("MY", new byte[] {0x00, 0x00});
			settings.put("NI", "LOCAL".getBytes());
			settings.put("HV", new byte[] {0x42, 0x47});
			settings.put("VR", new byte[] {0x10, 0x0D});
			settings.put("CE", new byte[] {0x01});
			settings.put("SM", new byte[] {0x00});
			setDaemon(true);
		}

		void start(int apValue) {
			ap = apValue;
			settings.put("AP", new byte[] {(byte) apValue});
			start();
		}

		@Override
		public void run() {
			try {
				if (ap == 0)
					runCommandMode();
				else
					runApi();
			} catch (IOException e) {
				// Closed.
			}
		}

		private void runApi() throws IOException {
			while (running) {
				int b = line.read();
				if (b != 0x7E)
					continue;
				int length = (next() << 8) | next();
				byte[] data = new byte[length];
				for (int i = 0; i < length; i++)
					data[i] = (byte) next();
				next();
				int type = data[0] & 0xFF;
				if (type == 0x08 || type == 0x09)
					answerLocal(data);
				else if (type == 0x17)
					answerRemote(data);
			}
		}

		private int next() throws IOException {
			int b = line.read();
			return ap == 2 && b == 0x7D ? line.read() ^ 0x20 : b;
		}

		private void answerLocal(byte[] data) throws IOException {
			String command = new String(data, 2, 2, StandardCharsets.US_ASCII);
			if (command.equals("ND")) {
				send(atAnswer(data[1], command, 0, node(0x1234, 0x40000001, "ROUTER1", 1)));
				send(atAnswer(data[1], command, 0, node(0x5678, 0x40000002, "END1", 2)));
				return;
			}
			if (data.length > 4)
				settings.put(command, java.util.Arrays.copyOfRange(data, 4, data.length));
			byte[] value = settings.get(command);
			send(atAnswer(data[1], command, value == null ? 2 : 0, data.length > 4 || value == null ? new byte[0] : value));
		}

		private void answerRemote(byte[] data) throws IOException {
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			answer.write(0x97);
			answer.write(data[1]);
			answer.write(data, 2, 10);
			answer.write(data, 13, 2);
			answer.write(0);
			answer.writeBytes("ROUTER1".getBytes());
			send(answer.toByteArray());
		}

		private static byte[] atAnswer(byte id, String command, int status, byte[] value) {
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			answer.write(0x88);
			answer.write(id);
			answer.writeBytes(command.getBytes());
			answer.write(status);
			answer.writeBytes(value);
			return answer.toByteArray();
		}

		private static byte[] node(int my, int sl, String ni, int role) {
			ByteArrayOutputStream node = new ByteArrayOutputStream();
			node.write(my >> 8);
			node.write(my);
			node.writeBytes(new byte[] {0x00, 0x13, (byte) 0xA2, 0x00, (byte) (sl >> 24), (byte) (sl >> 16), (byte) (sl >> 8), (byte) sl});
			node.writeBytes(ni.getBytes());
			node.write(0);
			node.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xFE, (byte) role, 0, (byte) 0xC1, 0x05, 0x10, 0x1E});
			return node.toByteArray();
		}

		private void send(byte[] data) throws IOException {
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write(0x7E);
			int sum = 0;
			byte[] body = new byte[data.length + 3];
			body[0] = (byte) (data.length >> 8);
			body[1] = (byte) data.length;
			System.arraycopy(data, 0, body, 2, data.length);
			for (byte b : data)
				sum += b & 0xFF;
			body[body.length - 1] = (byte) (0xFF - (sum & 0xFF));
			for (byte b : body) {
				int v = b & 0xFF;
				if (ap == 2 && (v == 0x7E || v == 0x7D || v == 0x11 || v == 0x13)) {
					frame.write(0x7D);
					frame.write(v ^ 0x20);
				} else {
					frame.write(v);
				}
			}
			line.write(frame.toByteArray());
		}

		private void runCommandMode() throws IOException {
			StringBuilder text = new StringBuilder();
			while (running) {
				text.append((char) line.read());
				if (text.toString().endsWith("+++")) {
					text.setLength(0);
					line.write("OK\r".getBytes());
				} else if (text.charAt(text.length() - 1) == '\r') {
					String command = text.toString().trim();
					text.setLength(0);
					if (!command.startsWith("AT") || command.length() < 4)
						continue;
					byte[] value = settings.get(command.substring(2, 4));
					String answer;
					if (command.length() > 4 || command.equals("ATCN"))
						answer = "OK";
					else if (value == null)
						answer = "ERROR";
					else if (command.equals("ATNI"))
						answer = new String(value);
					else
						answer = Integer.toHexString(Integer.parseInt(HexUtils.byteArrayToHexString(value), 16)).toUpperCase();
					line.write((answer + "\r").getBytes());
				}
			}
		}
	}
}
