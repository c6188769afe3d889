/*
 * Discovers a ZigBee network by reading, for each router or coordinator it reaches, first its
 * route table and then its neighbor table, and turning the results into nodes and connections of
 * the shared network model. discoverNeighbors starts the route table read, routeTableListener
 * gathers the routes per device in discoveredRoutes, and when that read ends it starts the
 * neighbor table read. neighborTableListener then passes each neighbor to discoveredNeighbor,
 * which adds nodes and connections and queues newly found non-end devices for their own pass.
 * Running readers are kept per device in discoveryProcesses so that cancellation and discoveryDone
 * can stop them. The local device's AO parameter is saved and set to 1 in initDiscovery, and
 * restored in discoveryDone.
 */
package com.pelviza.xctung.network.core.model;

import com.pelviza.xbee.NeighborTableReader;
import com.pelviza.xbee.Route;
import com.pelviza.xbee.RouteTableReader;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.ZDOCommand;
import com.pelviza.xbee.ZigBeeDevice;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.NeighborRelationship;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xctung.network.NetworkAddon;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.osgi.util.NLS;

public class ZigBeeNetworkDiscoveryJob extends NetworkDiscoveryJob {

	// NLS
	private static final String				ERROR_DISCOVER_ROUTES				= "Error discovering routes for "
																						+ "{0}:"
																						+ System
																								.getProperty("line.separator")
																						+ "{1}";
	/**
	 * Used when reading AO from the local device returns null.
	 */
	private static final String				ERROR_CONFIGURING_AO				= "Could not read AO value of the local device {0}";
	private static final String				ERROR_RESTORING_AO					= "Could not restore local device's ({0}) "
																						+ "AO value: {1}";
	private static final String				ERROR_SETTING_AO					= "Could not set AO value of the local device ({0}): {1}";

	// Constants
	private static final String				AO_COMMAND							= "AO";

	private static final String				ROUTE_TABLE_PREFIX					= "routeTable";
	private static final String				NEIGHBOR_TABLE_PREFIX				= "neighborTable";

	/**
	 * Readers still running, keyed first by device address string and then by ROUTE_TABLE_PREFIX
	 * or NEIGHBOR_TABLE_PREFIX; the listeners remove a key when its reader ends, which is what
	 * stopZDOCommand waits for.
	 */
	private Hashtable<String, Hashtable<String, ZDOCommand>>	discoveryProcesses	= new Hashtable<String, Hashtable<String, ZDOCommand>>(
																						0);
	/**
	 * Routes read for each device, keyed by its address string; an entry lives from the route
	 * table read until that device's neighbor table read ends or fails, so discoveredNeighbor can
	 * prefer a route over a relationship.
	 */
	private Hashtable<String, DiscoveredRoutes>	discoveredRoutes					= new Hashtable<String, DiscoveredRoutes>(
																						0);

	// Variables
	private int								savedAOValue							= -1;

	/**
	 * Class used to save the discovered routes of a node indexed by the next
	 * hop address.
	 */
	static class DiscoveredRoutes {
		ZigBeeDevice		device;

		/**
		 * Keyed by the route's next hop address string, not its destination.
		 */
		Hashtable<String, Route>	routes = new Hashtable<String, Route>(0);

		DiscoveredRoutes(ZigBeeDevice device) {
			this.device = device;
		}

		void addRoute(Route r) {
			String nextHop = r.getNextHopAddress().toString();
			// Only the first route through a given next hop is kept; later ones through the same
			// hop are ignored, so a neighbor's connection takes the status of whichever such route
			// the table listed first.
			if (routes.get(nextHop) != null)
				return;
			routes.put(nextHop, r);
		}

	}

	public ZigBeeNetworkDiscoveryJob(Network network, int timeout) {
		super(network, timeout);

	}

	@Override
	protected String getDeviceID(XBeeDevice device) {
		// Built as "{" + 16-bit address + "(" + address string + ")}"; in this class it only
		// appears in debug output and log lines.
		return "{" + device.get16bitAddress() + "(" + device.getAddressString() + ")}";
	}

	@Override
	protected IStatus initDiscovery(Network network, LinkedBlockingQueue<XBeeDevice> nodesQueue, IProgressMonitor monitor) {
		// Base setup runs first; if it fails, AO is never touched, so savedAOValue stays -1 and
		// discoveryDone skips the restore.
		IStatus status = super.initDiscovery(network, nodesQueue, monitor);
		if (!status.isOK())
			return status;

		ZigBeeDevice localDevice = (ZigBeeDevice) getLocalDevice();
		try {
			// Failing to read or set AO aborts the discovery with an ERROR status that carries the
			// exception message.
			preConfigureAO(localDevice);
		} catch (XBeeException e) {
			if (NetworkAddon.isDebugging())
				e.printStackTrace();
			return new Status(IStatus.ERROR, "com.pelviza.xctung.network", e.getMessage());
		}
		return status;
	}

	@Override
	protected IStatus discoverNeighbors(XBeeDevice device, Vector<String> ignoreNodes, int timeout) {

		// Devices that are not ZigBee devices use the base class discovery instead.
		if (!(device instanceof ZigBeeDevice))
			return super.discoverNeighbors(device, ignoreNodes, timeout);
		// Returns once the route table read has started; results arrive through
		// routeTableListener. The device is added to ignoreNodes before the read starts, and
		// stays there even when starting the read failed.
		ignoreNodes.add(device.getAddressString());
		return getRouteTable((ZigBeeDevice) device, timeout);
	}

	/**
	 * Runs when the job ends: stops readers still running, drops all per-device state, restores
	 * AO, and only then hands over to the base class.
	 */
	@Override
	protected void discoveryDone(IJobChangeEvent event) {

		// Stop all discovery processes
		for (String nodeString : new Vector<String>(this.activeProcesses)) {
			// Iterates over a copy of activeProcesses, so the collection may change while readers
			// are stopped; devices with no registered readers are skipped.
			Hashtable<String, ZDOCommand> nodeProcesses = discoveryProcesses.get(nodeString);
			if (nodeProcesses == null)
				continue;

			// Each stop blocks until that reader's listener has removed its key, so both readers
			// have reported their end before the tables are cleared below.
			stopZDOCommand(nodeProcesses, ROUTE_TABLE_PREFIX);
			stopZDOCommand(nodeProcesses, NEIGHBOR_TABLE_PREFIX);

			nodeProcesses.clear();
		}
		discoveryProcesses.clear();
		discoveredRoutes.clear();

		// Restore modified parameters:
		ZigBeeDevice localDevice = (ZigBeeDevice) getLocalDevice();
		try {
			// A value of -1 means AO was never read, so there is nothing to restore; restore
			// failures are only printed when debugging and never keep the job from finishing.
			if (savedAOValue != -1)
				postConfigureAO(localDevice);
		} catch (XBeeException e) {
			if (NetworkAddon.isDebugging())
				e.printStackTrace();
		}

		super.discoveryDone(event);
	}

	/**
	 * Returns null when the device has no registered readers or none under commandID.
	 */
	private ZDOCommand getZDOCommandProcess(XBeeDevice device, String commandID) {
		Hashtable<String, ZDOCommand> nodeProcesses = discoveryProcesses.get(device.getAddressString());
		if (nodeProcesses != null)
			return nodeProcesses.get(commandID);
		return null;
	}

	/**
	 * Stops the reader under commandID if it is running, then polls every 100 ms until the key is
	 * gone from nodeProcesses; only the listeners' processFinished or processError remove it, and
	 * an interrupt is swallowed so polling continues.
	 */
	private void stopZDOCommand(Hashtable<String, ZDOCommand> nodeProcesses, String commandID) {
		if (nodeProcesses == null)
			return;
		ZDOCommand nodeProcess = nodeProcesses.get(commandID);
		if (nodeProcess != null && nodeProcess.isRunning()) {
			nodeProcess.stop();
			while (nodeProcesses.containsKey(commandID))
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
		}
	}

	/**
	 * Adds to the graph the new ZigBee neighbor.
	 * 
	 * @param device
	 *            The {@link ZigBeeDevice} owner of the neighbor table.
	 * @param routes
	 *            The discovered routes of the {@code device}.
	 * @param discoveredNeighbor
	 *            The discovered {@link ZigBeeDevice}.
	 * @param relationship
	 *            The discovered device relationship with the {@code device}.
	 */
	private void discoveredNeighbor(ZigBeeDevice device, DiscoveredRoutes routes, ZigBeeDevice discoveredNeighbor,
			NeighborRelationship relationship) {
		// A neighbor entry proves the table owner answered, so its node is marked reachable.
		Node parentNode = network.getNode(device);
		parentNode.setReachable(true);

		NetworkAddon.debugPrint("     o Discovered neighbor of " + getDeviceID(device) + ": "
				+ getDeviceID(discoveredNeighbor) + "(" + relationship + ")");

		// Get discovered neighbor route if it is not null.
		Route neighborRoute = null;
		// Because routes are keyed by next hop, this finds a route whose next hop is the neighbor
		// itself; it is null when the owner gave no routes or none through that neighbor.
		if (routes != null)
			neighborRoute = routes.routes.get(discoveredNeighbor.get16bitAddress().toString());

		// Create node
		Node childNode = network.addNode(discoveredNeighbor, device);
		// A null from addNode is handled as the node already being present: the existing node is
		// used and not queued again, so no device is read twice in a scan.
		if (childNode == null) {
			childNode = network.getNode(discoveredNeighbor);
			NetworkAddon.debugPrint("       - NODE already in network in this scan (scan: "
					+ childNode.getScanCounter() + ") " + getDeviceID(discoveredNeighbor));
		} else if (discoveredNeighbor.getDeviceType() != XBeeDeviceType.END_DEVICE) {
			try {
				// New devices of any type other than END_DEVICE, UNKNOWN included, go on
				// nodesQueue so that their own route and neighbor tables get read later.
				nodesQueue.put(discoveredNeighbor);
				// Calculate new time to complete the scan:
				scanNetworkTimer.reCalculateScanTime(discoveredNeighbor, 1);
			} catch (InterruptedException e) {
				if (NetworkAddon.isDebugging())
					e.printStackTrace();
			}
			NetworkAddon.debugPrint("       - Added to network (scan: " + childNode.getScanCounter() + ")");
		} else if (childNode != null) {
			// Reached only for a new END_DEVICE, which is not queued and is only marked reachable.
			childNode.setReachable(true);
		}

		// Draw connection if it is new
		if (neighborRoute != null || relationship != null) {

			// A route takes precedence and gives a parent-to-child connection with the route's
			// status; without one, the relationship decides, but only for known device types and
			// relationships other than PREVIOUS_CHILD and SIBLING.
			Connection connection = null;
			if (neighborRoute != null) {
				connection = new Connection(parentNode, childNode, discoveredNeighbor.getSignalStrength(),
						-9999, neighborRoute.getStatus(), Route.RouteStatus.UNKNOWN);

				NetworkAddon.debugPrint("       - Using route for the connection: " + neighborRoute.getStatus().getID());

			} else if (discoveredNeighbor.getDeviceType() != XBeeDeviceType.UNKNOWN
					&& relationship != NeighborRelationship.PREVIOUS_CHILD
					&& relationship != NeighborRelationship.SIBLING) {
				NetworkAddon.debugPrint("       - No route for this device, using relationship for the connection: "
						+ relationship);
				// relationship is non-null here, because with no route the outer test required it.
				switch (relationship) {
				// A PARENT neighbor swaps the ends, so the connection runs from the neighbor to
				// the table owner.
				case PARENT:
					connection = new Connection(childNode, parentNode, discoveredNeighbor.getSignalStrength(),
							-9999, Route.RouteStatus.ACTIVE, Route.RouteStatus.UNKNOWN);
					break;
				// UNKNOWN and CHILD both give owner-to-neighbor; every other relationship leaves
				// connection null.
				case UNKNOWN:
				case CHILD:
					connection = new Connection(parentNode, childNode, discoveredNeighbor.getSignalStrength(),
							-9999, Route.RouteStatus.ACTIVE, Route.RouteStatus.UNKNOWN);
					break;
				default:
					break;
				}
			}

			// Returning here also skips the notifyNetworkChanged call at the end, so a neighbor
			// without a usable connection raises no change event.
			if (connection == null) {
				NetworkAddon.debugPrint("       - Connection NULL for this neighbor.");
				return;
			}

			// A false result is logged as the connection already being in the network in this
			// scan.
			if (network.addConnection(connection, false))
				NetworkAddon.debugPrint("       - Added connection (LQI: " + discoveredNeighbor.getSignalStrength() + ")"
						+ getDeviceID(device) + " >>> " + getDeviceID(discoveredNeighbor));
			else
				NetworkAddon.debugPrint("       - CONNECTION already in network in this scan (scan: "
						+ childNode.getScanCounter() + ") " + getDeviceID(device) + " >>> "
						+ getDeviceID(discoveredNeighbor));
		}
		// Always notify changes:
		this.network.notifyNetworkChanged(childNode, true);
	}

	/**
	 * Starts an asynchronous neighbor table read with timeout in seconds passed on as milliseconds
	 * (10 becomes 10000), then registers the reader so it can be stopped; results arrive through
	 * neighborTableListener.
	 */
	private IStatus getNeighborTable(ZigBeeDevice device, int timeout) {
		try {
			NetworkAddon.debugPrint("   [o] Getting NEIGHBOR TABLE of node " + getDeviceID(device));
			NeighborTableReader ntReader = new NeighborTableReader(device, false, false, timeout * 1000);
			ntReader.readNeighborTable(neighborTableListener);

			// The inner map normally exists already from the same device's route table read, which
			// removed only its own key.
			Hashtable<String, ZDOCommand> nodeProcesses = discoveryProcesses.get(device.getAddressString());
			if (nodeProcesses == null) {
				nodeProcesses = new Hashtable<String, ZDOCommand>(0);
				discoveryProcesses.put(device.getAddressString(), nodeProcesses);
			}
			nodeProcesses.put(NEIGHBOR_TABLE_PREFIX, ntReader);

		} catch (XBeeException e) {
			if (NetworkAddon.isDebugging())
				e.printStackTrace();
			return new Status(IStatus.ERROR, "com.pelviza.xctung.network", NLS.bind(ERROR_DISCOVER, device.getAddressString(),
					e.getMessage()));
		} catch (InvalidModeException e) {
			if (NetworkAddon.isDebugging())
				e.printStackTrace();
			return new Status(IStatus.ERROR, "com.pelviza.xctung.network", NLS.bind(ERROR_DISCOVER, device.getAddressString(),
					e.getMessage()));
		}
		return Status.OK_STATUS;
	}

	/**
	 * First step for each ZigBee device: starts an asynchronous route table read, with timeout
	 * converted from seconds to milliseconds, and registers the reader; on XBeeException or
	 * InvalidModeException it returns an ERROR status and registers nothing.
	 */
	private IStatus getRouteTable(ZigBeeDevice device, int timeout) {

		try {
			NetworkAddon.debugPrint("   [o] Getting ROUTE TABLE of node " + getDeviceID(device));
			RouteTableReader rtReader = new RouteTableReader(device, false, timeout * 1000);
			rtReader.readRouteTable(routeTableListener);

			Hashtable<String, ZDOCommand> nodeProcesses = discoveryProcesses.get(device.getAddressString());
			if (nodeProcesses == null) {
				nodeProcesses = new Hashtable<String, ZDOCommand>(0);
				discoveryProcesses.put(device.getAddressString(), nodeProcesses);
			}
			nodeProcesses.put(ROUTE_TABLE_PREFIX, rtReader);

		} catch (XBeeException e) {
			if (NetworkAddon.isDebugging())
				e.printStackTrace();
			return new Status(IStatus.ERROR, "com.pelviza.xctung.network",
					NLS.bind(ERROR_DISCOVER_ROUTES, device.getAddressString(), e.getMessage()));
		} catch (InvalidModeException e) {
			if (NetworkAddon.isDebugging())
				e.printStackTrace();
			return new Status(IStatus.ERROR, "com.pelviza.xctung.network",
					NLS.bind(ERROR_DISCOVER_ROUTES, device.getAddressString(), e.getMessage()));
		}
		return Status.OK_STATUS;
	}

	/*
	 * Saves the local device's AO value and sets it to 1 during the discovery.
	 */
	private void preConfigureAO(ZigBeeDevice localDevice) throws XBeeException {
		NetworkAddon.debugPrint("[*] Preconfiguring AO");
		// A null reply is only handled after the if block below, where it becomes an exception.
		String aoValue = localDevice.readParameter(AO_COMMAND);
		if (aoValue != null) {
			try {
				// A non-numeric reply is saved as 1, the value used during discovery, so the later
				// restore leaves AO at 1.
				savedAOValue = Integer.valueOf(aoValue);
			} catch (NumberFormatException e) {
				savedAOValue = 1;
			}
			// savedAOValue is already stored at this point, so even if this set fails,
			// discoveryDone still writes the saved value back.
			ATCommandStatus result = localDevice.setParameter(AO_COMMAND, "1");
			if (result != ATCommandStatus.OK)
				throw new XBeeException(XBeeException.GENERIC_ERROR, NLS.bind(ERROR_SETTING_AO,
						localDevice.toString(), result.getDescription()));
		}

		// With a null read, savedAOValue stays -1, and discoveryDone then skips the restore.
		if (aoValue == null)
			throw new XBeeException(XBeeException.GENERIC_ERROR, NLS.bind(ERROR_CONFIGURING_AO,
					localDevice.toString()));
	}

	/**
	 * Writes savedAOValue back as a decimal string; a disconnected device is skipped silently, and
	 * a non-OK reply raises XBeeException, which discoveryDone only prints.
	 */
	private void postConfigureAO(ZigBeeDevice localDevice) throws XBeeException {
		NetworkAddon.debugPrint("[*] Postconfiguring AO");
		if (!localDevice.isConnected())
			return;

		ATCommandStatus result = localDevice.setParameter(AO_COMMAND, String.valueOf(savedAOValue));
		if (result != ATCommandStatus.OK)
			throw new XBeeException(XBeeException.GENERIC_ERROR, NLS.bind(ERROR_RESTORING_AO,
					localDevice.toString(), result.getDescription()));
	}

	/**
	 * This class process the callback when a Neighbor process ends.
	 */
	private NeighborTableReader.INeighborTableReadListener	neighborTableListener	= new NeighborTableReader.INeighborTableReadListener() {

																	// Called once per neighbor table entry; an entry
																	// naming the owner itself is ignored, and both
																	// devices are cast to ZigBeeDevice.
																	@Override
																	public void neighborRead(XBeeDevice neighborTableOwner,
																			XBeeDevice neighbor,
																			NeighborRelationship neighborRelationship) {

																		// If it is the node itself do not do anything
																		if (neighbor.equals(neighborTableOwner))
																			return;

																		// Null when the owner's route table gave no routes;
																		// discoveredNeighbor then falls back to the
																		// relationship alone.
																		DiscoveredRoutes routes = discoveredRoutes
																				.get(neighborTableOwner
																						.getAddressString());

																		discoveredNeighbor(
																				(ZigBeeDevice) neighborTableOwner,
																				routes, (ZigBeeDevice) neighbor,
																				neighborRelationship);

																		/*
																		 * Check if we need to stop the process because the user has canceled the scan
																		 */
																		if (getDiscoveryMonitor() == null
																				|| isCanceled(getDiscoveryMonitor())) {
																			// Interrupt the reader
																			ZDOCommand commandThread = getZDOCommandProcess(
																					neighborTableOwner,
																					NEIGHBOR_TABLE_PREFIX);
																			if (commandThread != null)
																				commandThread.stop();
																		}
																	}

																	// Final step for a device: drops its readers and
																	// stored routes, reports it as done to the base
																	// class, and adjusts the scan time.
																	@Override
																	public void processFinished(XBeeDevice neighborTableOwner) {

																		// Remove discovery process because it is over
																		Hashtable<String, ZDOCommand> nodeProcesses = discoveryProcesses
																				.get(neighborTableOwner
																						.getAddressString());
																		// The key is removed from the inner map as well as
																		// the whole entry below, because stopZDOCommand
																		// polls the inner map it already holds.
																		if (nodeProcesses != null) {
																			nodeProcesses.remove(NEIGHBOR_TABLE_PREFIX);
																		}
																		discoveryProcesses.remove(neighborTableOwner
																				.getAddressString());
																		discoveredRoutes.remove(neighborTableOwner
																				.getAddressString());

																		// Process discovery finished.
																		processDiscoveryFinished(neighborTableOwner);

																		// Calculate new timeout for the scan
																		scanNetworkTimer.reCalculateScanTime(
																				neighborTableOwner,
																				2);
																	}

																	// Same cleanup as processFinished, but the device is
																	// reported through processDiscoveryError with the
																	// reader's message.
																	@Override
																	public void processError(XBeeDevice neighborTableOwner,
																			String error) {
																		// Remove discovery process because it is over
																		Hashtable<String, ZDOCommand> nodeProcesses = discoveryProcesses
																				.get(neighborTableOwner
																						.getAddressString());
																		if (nodeProcesses != null) {
																			nodeProcesses.remove(NEIGHBOR_TABLE_PREFIX);
																		}
																		discoveryProcesses.remove(neighborTableOwner
																				.getAddressString());
																		discoveredRoutes.remove(neighborTableOwner
																				.getAddressString());

																		// Process discovery error.
																		processDiscoveryError(neighborTableOwner, error);

																		// Calculate new timeout for the scan
																		scanNetworkTimer.reCalculateScanTime(
																				neighborTableOwner,
																				2);
																	}
																};

	/**
	 * This class process the callback when a Route process ends.
	 */
	private RouteTableReader.IRouteTableReadListener	routeTableListener	= new RouteTableReader.IRouteTableReadListener() {

															// Called once per route entry; the owner is marked
															// reachable and the route is kept for the neighbor
															// table step.
															@Override
															public void routeRead(XBeeDevice routeTableOwner, Route route) {

																NetworkAddon.debugPrint("     o Discovered route of "
																		+ getDeviceID(routeTableOwner) + ":");
																NetworkAddon.debugPrint("       "
																		+ route.getDestinationAddress().toString() + " "
																		+ route.getNextHopAddress().toString()
																		+ " -> " + route.getStatus().getName());

																// Set the node as reachable
																network.getNode(routeTableOwner).setReachable(true);

																// The holder for this owner is created when its
																// first route arrives.
																DiscoveredRoutes routes = discoveredRoutes
																		.get(routeTableOwner.getAddressString());
																if (routes == null) {
																	routes = new DiscoveredRoutes(
																			(ZigBeeDevice) routeTableOwner);
																	discoveredRoutes.put(
																			routeTableOwner.getAddressString(), routes);
																}
																routes.addRoute(route);

																/*
																 * Check if we need to stop the process because the user has canceled the scan
																 */
																if (getDiscoveryMonitor() == null
																		|| isCanceled(getDiscoveryMonitor())) {
																	// Interrupt the reader
																	ZDOCommand commandThread = getZDOCommandProcess(
																			routeTableOwner, ROUTE_TABLE_PREFIX);
																	if (commandThread != null)
																		commandThread.stop();
																}
															}

															// When the route read ends, the device moves on to
															// its neighbor table read unless the scan was
															// canceled; its routes stay in discoveredRoutes for
															// that step.
															@Override
															public void processFinished(XBeeDevice routeTableOwner) {

																// Remove discovery process because it is over
																Hashtable<String, ZDOCommand> nodeProcesses = discoveryProcesses
																		.get(routeTableOwner.getAddressString());
																if (nodeProcesses != null) {
																	nodeProcesses.remove(ROUTE_TABLE_PREFIX);
																}

																// Finish if the scan was canceled, otherwise read the neighbor table
																if (getDiscoveryMonitor() == null
																		|| isCanceled(getDiscoveryMonitor())) {
																	// When the scan is canceled, or no monitor is
																	// present, the routes are dropped and the device is
																	// finished without reading its neighbor table.
																	discoveredRoutes.remove(routeTableOwner
																			.getAddressString());
																	processDiscoveryFinished(routeTableOwner);
																	return;
																}
																// Uses the timeout given when the job was created,
																// in seconds.
																IStatus status = getNeighborTable(
																		(ZigBeeDevice) routeTableOwner, timeout);
																// If the neighbor read could not start, the error is
																// reported here and the scan time is adjusted as if
																// the device had ended.
																if (!status.isOK()) {
																	processDiscoveryError(routeTableOwner,
																			status.getMessage());

																	/*
																	 * The neighbor table could not be read, so recalculate the scan timers.
																	 */
																	scanNetworkTimer.reCalculateScanTime(routeTableOwner,
																			2);
																}
															}

															// A failed route read skips the neighbor table
															// entirely; routes are dropped, the error is
															// reported and the scan time is adjusted.
															@Override
															public void processError(XBeeDevice routeTableOwner,
																	String error) {

																// Remove discovery process because it is over
																Hashtable<String, ZDOCommand> nodeProcesses = discoveryProcesses
																		.get(routeTableOwner.getAddressString());
																if (nodeProcesses != null) {
																	nodeProcesses.remove(ROUTE_TABLE_PREFIX);
																}
																discoveredRoutes.remove(routeTableOwner
																		.getAddressString());

																processDiscoveryError(routeTableOwner, error);

																scanNetworkTimer.reCalculateScanTime(routeTableOwner,
																		2);
															}
														};
}
