package com.pelviza.xctung.network.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbee.DigiMeshDevice;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeInterface;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.fixtures.RunningPlatform;
import com.pelviza.xctung.network.NetworkAddon;
import com.pelviza.xctung.network.core.INetworkOperationProgressListener;
import com.pelviza.xctung.network.core.QualityRange;
import com.pelviza.xctung.network.preferences.INetworkPreferences;
import com.pelviza.xctung.network.preferences.NetworkPreferenceConstants;
import com.pelviza.xctung.network.ui.internal.topology.figures.NodeFigure;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A network scan of the radio module stand-in and a node's "Configure device" after it, the network
 * model that a DigiMesh discovery builds from the neighbors the devices report, and the
 * quality-range filter rules of its connections.
 */
class NetworkDiscoveryTest {

	private static final String LOCAL = "0013A20040000001";
	private static final String NODE_A = "0013A20040000002";
	private static final String NODE_B = "0013A20040000003";

	private DigiMeshDevice local;
	private Network network;
	private DigiMeshNetworkDiscoveryJob job;

	/** Preferences that differ from false/0: one scan of 3 s per node. */
	private static final Map<String, Object> PREFERENCES = Map.of("getStopAtScanPreference", 1,
			"getDiscoveryTimeoutPreference", 3, "getClearBeforeStartPreference", true);

	@BeforeAll
	static void startPlatform() throws Exception {
		RunningPlatform.start();
		RunningPlatform.installImages();
	}

	@AfterAll
	static void stopPlatform() throws Exception {
		RunningPlatform.stop();
	}

	@BeforeEach
	void setUp() {
		// The preferences the UI plug-in hands in: the built-in quality ranges, removal of stale
		// nodes off.
		NetworkAddon.setNetworkPreferences((INetworkPreferences) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {INetworkPreferences.class}, (proxy, method, args) -> {
					if (PREFERENCES.containsKey(method.getName()))
						return PREFERENCES.get(method.getName());
					if (method.getName().equals("getQualityRangesPreference"))
						return args[0].equals(NetworkPreferenceConstants.ZIGBEE)
								? new QualityRange[] {NetworkPreferenceConstants.ZIGBEE_VERY_STRONG_RANGE, NetworkPreferenceConstants.ZIGBEE_STRONG_RANGE,
										NetworkPreferenceConstants.ZIGBEE_MODERATE_RANGE, NetworkPreferenceConstants.ZIGBEE_WEAK_RANGE}
								: new QualityRange[] {NetworkPreferenceConstants.DIGIMESH_VERY_STRONG_RANGE, NetworkPreferenceConstants.DIGIMESH_STRONG_RANGE,
										NetworkPreferenceConstants.DIGIMESH_MODERATE_RANGE, NetworkPreferenceConstants.DIGIMESH_WEAK_RANGE};
					return method.getReturnType() == boolean.class ? (Object) false : method.getReturnType() == int.class ? (Object) 0 : null;
				}));
		local = new DigiMeshDevice((XBeeInterface) null, 1000, false) {
			{
				address64 = new XBee64BitAddress(LOCAL);
				xbeeProtocol = XBeeProtocol.DIGI_MESH;
			}
		};
		network = new Network(local, null, null);
		job = new DigiMeshNetworkDiscoveryJob(network, 30);
	}

	/**
	 * Returns a neighbor as a neighbor search reports it: a remote device with the signal
	 * strength it was heard with.
	 */
	private DigiMeshDevice neighbor(String address, int rssi) {
		return new DigiMeshDevice(local, new XBee64BitAddress(address), new XBee16BitAddress("FFFE"), address.substring(12)) {
			{
				signalStrength = rssi;
			}
		};
	}

	@Test
	void scanOfTheStandInFindsItsRemoteModules(@TempDir Path dir) throws Exception {
		// The radio module stand-in: an 802.15.4 module with three remotes that answer ND.
		String link = dir.resolve("ttyXB").toString();
		Process module = new ProcessBuilder("python3", new File("stubs/radio-module/radio_module.py").getAbsolutePath(),
				"--link", link, "--state", dir.resolve("state.json").toString()).redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(module.getInputStream()));
			for (String line = out.readLine(); line != null && !line.contains("stand-in on"); line = out.readLine())
				;
			assertTrue(Files.exists(Path.of(link)));
			XBeeDevice device = XBee.getXBeeDevice(link, new int[] {9600}, new int[] {8}, new int[] {0}, new int[] {1}, new int[] {0});
			Network scanned = new Network(device, (INetworkOperationProgressListener) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] {INetworkOperationProgressListener.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null), null);

			scanned.discover(true, false);
			long end = System.currentTimeMillis() + 60000;
			while ((scanned.getScanCounter() == 0 || scanned.discoveryRunning()) && System.currentTimeMillis() < end)
				Thread.sleep(100);

			assertFalse(scanned.discoveryRunning());
			assertEquals(1, scanned.getScanCounter());
			assertEquals(4, scanned.getNumberOfNodes());
			Node localNode = scanned.getLocalNode();
			assertEquals(3, localNode.getConnections().size());
			for (Connection connection : localNode.getConnections())
				assertTrue(connection.getDestination().getNodeId().startsWith("REMOTE-"));
			assertFalse(scanned.getPanId().equals("?"));

			// The scan has let the module go; the node menu's "Configure device" on a remote reads
			// its settings. The plug-ins are not started here: their instances hand out the managers
			// and fonts; the switch to the configuration mode that follows the read fails, as there is
			// no workbench.
			new Composite(new Shell(Display.getDefault()), SWT.NONE);
			RunningPlatform.setPlugins();
			XctungPlugin.getDefault().getXBeeDevicesManager().addLocalXBeeDevice(device);
			assertFalse(device.isConnected());
			NodeFigure figure = new NodeFigure(localNode.getConnections().get(0).getDestination());
			assertThrows(IllegalStateException.class, figure::openDeviceConfiguration);

			XBeeDevice remote = XctungPlugin.getDefault().getXBeeDevicesManager().getRemoteXbeeDevice(device, figure.getNodeDevice().get64bitAddress());
			assertTrue(remote.isInitialized());
			assertEquals(device.getFirmwareVersion(), remote.getFirmwareVersion());
			assertTrue(remote.getNodeIdentifier().startsWith("REMOTE-"));
			assertFalse(device.isConnected());
		} finally {
			for (Shell shell : Display.getDefault().getShells())
				shell.dispose();
			module.destroy();
		}
	}

	@Test
	void neighborReportsBuildNodesAndConnectionsAndStaleOnesArePurged() throws Exception {
		// Scan 1: the local device hears A, A hears B and the local device.
		network.incrementScanCounter();
		Node localNode = network.addNode(local);
		DigiMeshDevice a = neighbor(NODE_A, 60);
		job.neighborFound(local, a);
		job.neighborFound(a, neighbor(NODE_B, 70));
		DigiMeshDevice localSeenByA = neighbor(LOCAL, 65);
		job.neighborFound(a, localSeenByA);

		assertEquals(3, network.getNumberOfNodes());
		// New neighbors wait in the queue for their own neighbor search.
		assertEquals(2, job.nodesQueue.size());
		Node nodeA = network.getNode(a);
		assertSame(localNode, nodeA.getParent());
		// The reverse report fills the other side of the same connection.
		assertEquals(1, localNode.getConnections().size());
		Connection link = localNode.getConnections().get(0);
		assertEquals(nodeA, link.getDestination());
		assertEquals(a.getSignalStrength(), link.getLQISourceDestinationValue());
		assertEquals(localSeenByA.getSignalStrength(), link.getLQIDestinationSourceValue());
		assertEquals(2, network.getConnectionsList().size());

		// Scan 2: only the local device reports A; B and A's reading of the link are stale.
		network.incrementScanCounter();
		network.addNode(local);
		job.neighborFound(local, neighbor(NODE_A, 62));
		network.purgeConnections(true);
		network.purgeNodes(true);

		assertEquals(2, network.getNumberOfNodes());
		assertNull(network.getNode(neighbor(NODE_B, 70)));
		assertEquals(1, network.getConnectionsList().size());
		assertEquals("?", link.getLQIDestinationSource());
		assertTrue(link.discoveredInCurrentScan());
	}

	@Test
	void nodeDiscoveryQueuesNewNeighborsForTheirOwnSearch() {
		NetworkDiscoveryJob ndJob = new NetworkDiscoveryJob(network, 30);
		network.incrementScanCounter();
		network.addNode(local);
		DigiMeshDevice a = neighbor(NODE_A, 60);
		ndJob.deviceDiscovered(local, a);
		ndJob.deviceDiscovered(local, a);

		assertEquals(2, network.getNumberOfNodes());
		assertEquals(1, ndJob.nodesQueue.size());
	}

	@Test
	void qualityRangeFiltersHideTheConnectionsOfADisabledRange() {
		network.incrementScanCounter();
		Node localNode = network.addNode(local);
		Node nodeA = network.addNode(neighbor(NODE_A, 75));
		QualityRangeFiltersConfig filters = network.getQualityRangeFiltersConfig();
		assertEquals(NetworkPreferenceConstants.DIGIMESH, filters.getMesh());

		// DigiMesh links are rated by the stronger direction: -75 dBm is "Strong" (-80..-70).
		Connection link = new Connection(localNode, nodeA, -75, -85, null, null);
		assertEquals("Strong", filters.getQualityRangeName(link));
		// The color lookup passes the RSSI as a magnitude.
		assertTrue(NetworkPreferenceConstants.DIGIMESH_STRONG_RANGE.includeInRange(75));
		assertTrue(filters.isQualityRangeFilterEnabled("Strong"));
		filters.setQualityRangeFilterEnabled("Strong", false);
		assertFalse(filters.isQualityRangeFilterEnabled(filters.getQualityRangeName(link)));

		// A link without both readings has no range and stays shown.
		link.setLQIDestinationSource(-9999);
		assertNull(filters.getQualityRangeName(link));
		assertTrue(filters.isQualityRangeFilterEnabled(filters.getQualityRangeName(link)));

		// ZigBee links are rated by the weaker LQI: 100 is "Moderate" (65..130).
		QualityRangeFiltersConfig zigbee = new QualityRangeFiltersConfig(XBeeProtocol.ZIGBEE);
		assertEquals("Moderate", zigbee.getQualityRangeName(new Connection(localNode, nodeA, 200, 100, null, null)));
	}
}
