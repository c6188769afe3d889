/*
 * Tests WiSunUbusDevice against a local WiSunRouter reached over SSH with a user name and
 * password. Before each test, user.home points at a temporary directory and a router starts there.
 * After each test, the router is stopped and the old home is restored. The tests check three
 * things: which parents are reported for each node, that a failed node search leaves no open
 * connection, and that a wrong password or an unknown host key is refused.
 */
package com.pelviza.xbee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeDeviceType;

import wisunrouter.WiSunRouter;

/**
 * Drives WiSunUbusDevice against the Wi-SUN border router stand-in
 * (stubs/wisun-router) on a free local port, with known_hosts in a temporary
 * home.
 */
class WiSunUbusDeviceTest {

	@TempDir
	Path home;

	private String oldHome;
	private WiSunRouter router;
	private int port;
	private InetAddress localhost;

	@BeforeEach
	void startRouter() throws Exception {
		// Saved so that stopRouter can restore it. Otherwise later tests in the same JVM would see
		// the temporary home.
		oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		router = new WiSunRouter(0, "root", "wisun", home.resolve("hostkey"));
		// The router is created with port 0, and every test uses the port that start returns.
		port = router.start();
		localhost = InetAddress.getByName("127.0.0.1");
	}

	@AfterEach
	void stopRouter() throws Exception {
		router.stop();
		System.setProperty("user.home", oldHome);
	}

	@Test
	void findsNodesWithTheirParents() throws Exception {
		WiSunUbusDevice br = new WiSunUbusDevice(localhost, port, "root", "wisun", 5000, true);
		assertEquals(new XBee64BitAddress("0011223344550001"), br.get64bitAddress());
		// Read from the router's node list, not derived from the 64-bit address.
		assertEquals(InetAddress.getByName("2001:db8:1::211:2233:4455:1"), br.getIPv6Address());
		assertEquals("Wi-SUN Network", br.getNetworkName());

		// Concurrent maps, because the listener fills them while the test thread waits on the
		// latch.
		Map<XBee64BitAddress, List<XBeeDevice>> found = new ConcurrentHashMap<>();
		Map<XBee64BitAddress, XBeeDevice> nodes = new ConcurrentHashMap<>();
		CountDownLatch done = new CountDownLatch(1);
		new WiSunUbusDevice.NodesFinder(br, 10).findNodes(new WiSunUbusDevice.INodesFinderListener() {
			@Override
			public void nodeFound(XBeeDevice node, List<XBeeDevice> parents) {
				found.put(node.get64bitAddress(), parents);
				nodes.put(node.get64bitAddress(), node);
			}

			@Override
			public void processError(String error) {
				// Clearing the results makes the size check below fail on an error. Counting down
				// keeps the await from running its full 20 seconds.
				found.clear();
				done.countDown();
			}

			@Override
			public void processFinished() {
				done.countDown();
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));

		XBee64BitAddress r1 = new XBee64BitAddress("0011223344550002");
		XBee64BitAddress r2 = new XBee64BitAddress("0011223344550003");
		XBee64BitAddress end = new XBee64BitAddress("0011223344550004");
		// Expected tree: r1 hangs off the border router, r2 has one parent, and the end device has
		// the ordered path r1 then r2.
		assertEquals(3, found.size());
		assertSame(br, found.get(r1).get(0));
		assertEquals(1, found.get(r2).size());
		assertEquals(List.of(r1, r2), found.get(end).stream().map(XBeeDevice::get64bitAddress).toList());
		assertEquals(XBeeDeviceType.END_DEVICE, nodes.get(end).getDeviceType());
		assertEquals(InetAddress.getByName("2001:db8:1::211:2233:4455:4"), nodes.get(end).getIPv6Address());
	}

	@Test
	void aNodesSearchThatCouldNotConnectDoesNotKeepTheRouterOpen() throws Exception {
		WiSunUbusDevice br = new WiSunUbusDevice(localhost, port, "root", "wisun", 5000, true);
		// The device is built while the router is up and the router is then stopped, so findNodes
		// cannot connect and must report processError.
		router.stop();
		CountDownLatch failed = new CountDownLatch(1);
		new WiSunUbusDevice.NodesFinder(br, 10).findNodes(new WiSunUbusDevice.INodesFinderListener() {
			public void nodeFound(XBeeDevice node, List<XBeeDevice> parents) { }
			public void processError(String error) { failed.countDown(); }
			public void processFinished() { }
		});
		assertTrue(failed.await(20, TimeUnit.SECONDS));

		// The same port is reused so the device's settings still reach a live router. The last
		// check then shows that the failed search left the device disconnected.
		router = new WiSunRouter(port, "root", "wisun", home.resolve("hostkey"));
		router.start();
		br.initializeParameters();
		assertFalse(br.isConnected());
	}

	@Test
	void refusesWrongPasswordAndChangedHostKey() throws Exception {
		// A wrong password fails in the constructor itself, with a message that contains "Auth".
		XBeeException e = assertThrows(XBeeException.class,
				() -> new WiSunUbusDevice(localhost, port, "root", "wrong", 5000, true));
		assertTrue(e.getMessage().contains("Auth"), e.getMessage());

		// Another key is stored for this host: the router's key is not accepted.
		KeyPair other = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 521);
		Files.createDirectories(home.resolve(".ssh"));
		// A host on a non-default port is keyed as "[host]:port" in known_hosts, so this entry
		// pairs a different ECDSA key with this router.
		Files.writeString(home.resolve(".ssh/known_hosts"), "[127.0.0.1]:" + port + " ecdsa-sha2-nistp521 "
				+ Base64.getEncoder().encodeToString(other.getPublicKeyBlob()) + "\n");
		WiSunUbusDevice br = new WiSunUbusDevice(localhost, port, "root", "wisun", 5000, false);
		e = assertThrows(XBeeException.class, br::connect);
		assertTrue(e.getMessage().contains("HostKey"), e.getMessage());
		assertFalse(br.isConnected());
	}
}
