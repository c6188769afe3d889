/*
 * Runs neighbor discovery on a DigiMesh network. discoverNeighbors starts a NeighborFinder for
 * each device and keeps it in a map keyed by the device address. neighborFound adds each neighbor
 * as a node and as a connection from the reporting node carrying the neighbor's RSSI. processError
 * and processFinished remove the finder from the map. discoveryDone stops the finders still
 * running and waits for those removals before it hands over to the base job.
 */
package com.pelviza.xctung.network.core.model;

import com.pelviza.xbee.DigiMeshDevice;
import com.pelviza.xbee.NeighborFinder;
import com.pelviza.xbee.Route;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xctung.network.NetworkAddon;

import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.osgi.util.NLS;

/**
 * Network discovery of a DigiMesh network: every device found is asked for
 * its neighbors (find neighbors), which are linked to it with the RSSI they
 * were heard with.
 */
public class DigiMeshNetworkDiscoveryJob extends NetworkDiscoveryJob implements NeighborFinder.INeighborFinderListener {

	// Variables.
	private Hashtable<String, NeighborFinder> neighborFinder = new Hashtable<String, NeighborFinder>(0);

	/**
	 * Class constructor. Instantiates a new {@code DigiMeshNetworkDiscoveryJob}
	 * with the given elements.
	 * 
	 * @param network The {@code Network} to discover.
	 * @param timeout The discovery timeout in seconds.
	 */
	public DigiMeshNetworkDiscoveryJob(Network network, int timeout) {
		super(network, timeout);
	}

	@Override
	public void neighborFound(XBeeDevice reportingDevice, XBeeDevice neighbor) {
		// The reporting device answered, so its node counts as reachable.
		Node reportingNode = network.getNode(reportingDevice);
		reportingNode.setReachable(true);

		// A device listing itself gets no node or connection.
		if (neighbor.equals(reportingDevice))
			return;

		NetworkAddon.debugPrint("     o Discovered neighbor of " + getDeviceID(reportingDevice) + ": " + getDeviceID(neighbor));

		// A neighbor new in this scan is queued, so its own neighbors are discovered later.
		Node neighbNode = network.addNode(neighbor, reportingDevice);
		// A null result is taken as a node already present in this scan; that node is not queued
		// again.
		if (neighbNode == null) {
			neighbNode = network.getNode(neighbor);
			NetworkAddon.debugPrint("       - NODE already in network in this scan (scan: " + neighbNode.getScanCounter() + ") " + getDeviceID(neighbor));
		} else {
			try {
				nodesQueue.put(neighbor);
			} catch (InterruptedException e) {
				if (NetworkAddon.isDebugging())
					e.printStackTrace();
			}
			// The timer adds the new device to its estimate of the remaining scan time.
			scanNetworkTimer.reCalculateScanTime(neighbor, ScanNetworkTimer.DISCOVERED);
			NetworkAddon.debugPrint("       - Added to network (scan: " + neighbNode.getScanCounter() + ")");
		}

		// Only a DigiMeshDevice gives an RSSI; other devices get -9999, which Connection shows as
		// "?".
		int rssi = neighbor instanceof DigiMeshDevice ? ((DigiMeshDevice) neighbor).getSignalStrength() : -9999;
		// The reverse direction has no reading here, so it is -9999.
		Connection connection = new Connection(reportingNode, neighbNode, rssi, -9999, Route.RouteStatus.ACTIVE, Route.RouteStatus.ACTIVE);
		if (network.addConnection(connection, false))
			NetworkAddon.debugPrint("       - Added connection (RSSI: " + rssi + ")" + getDeviceID(reportingDevice) + " >>> " + getDeviceID(neighbor));
		else
			NetworkAddon.debugPrint("       - CONNECTION already in network in this scan (scan: " + neighbNode.getScanCounter() + ") " + getDeviceID(reportingDevice) + " >>> " + getDeviceID(neighbor));

		neighbNode.setReachable(true);
		network.notifyNetworkChanged(neighbNode, true);
	}

	@Override
	public void processError(XBeeDevice reporter, String error) {
		processDiscoveryError(reporter, error);
		// Removing the entry is what ends the wait loop in discoveryDone for this device.
		neighborFinder.remove(reporter.getAddressString());
		scanNetworkTimer.reCalculateScanTime(reporter, ScanNetworkTimer.FINISHED_REQUEST);
	}

	@Override
	public void processFinished(XBeeDevice reporter) {
		processDiscoveryFinished(reporter);
		neighborFinder.remove(reporter.getAddressString());
		scanNetworkTimer.reCalculateScanTime(reporter, ScanNetworkTimer.FINISHED_REQUEST);
	}

	@Override
	protected IStatus discoverNeighbors(XBeeDevice currentDevice, Vector<String> discoveredDevices, int timeout) {
		try {
			NetworkAddon.debugPrint("   [o] Calling NEIGHBOR FINDER for node " + getDeviceID(currentDevice));
			// The timeout is in seconds and the finder takes milliseconds, so 20 s becomes 20000
			// ms.
			NeighborFinder nodeFinder = new NeighborFinder(currentDevice, false, timeout * 1000);
			discoveredDevices.add(currentDevice.getAddressString());
			// The finder is registered before findNeighbors runs, so the callbacks can find and
			// remove its entry.
			neighborFinder.put(currentDevice.getAddressString(), nodeFinder);
			nodeFinder.findNeighbors(this);
		} catch (XBeeException e) {
			if (NetworkAddon.isDebugging()) {
				NetworkAddon.debugPrint("[***** ERROR] While discovering neighbors of " + getDeviceID(currentDevice) + ": " + e.getMessage());
				e.printStackTrace();
			}
			return new Status(IStatus.ERROR, "com.pelviza.xctung.network",
					NLS.bind(ERROR_DISCOVER, getDeviceID(currentDevice), e.getMessage()));
		}
		return Status.OK_STATUS;
	}

	@Override
	protected void discoveryDone(IJobChangeEvent event) {
		// Stop each running finder and wait until its callback removes it.
		for (String devAddress : new Vector<String>(activeProcesses)) {
			NeighborFinder nodeFinder = neighborFinder.get(devAddress);
			// A process with no finder in the map is skipped.
			if (nodeFinder == null)
				continue;
			nodeFinder.stop();
			while (neighborFinder.containsKey(devAddress)) {
				try {
					// Polls every 100 ms; an interrupt does not end the wait.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// Keep waiting.
				}
			}
		}
		// Drops any finder left in the map before the base job finishes.
		neighborFinder.clear();

		super.discoveryDone(event);
	}
}
