/*
 * Keeps an in-memory model of the network as seen from one local XBee device: nodes stored both in
 * a map keyed by address and in an insertion-ordered list, and directed connections kept both in
 * one global list and in their source node's own list. Every node and connection is stamped with
 * the scan counter of the scan that last refreshed it, and addNode and addConnection accept a
 * given address or link direction only once per counter value. purgeNodes and purgeConnections
 * then drop, or only mark with an LQI of -9999, whatever the current scan did not refresh; entries
 * are physically removed only when forced or when the network preferences ask for undiscovered
 * nodes to be removed. A discovery job matching the working protocol is started and stopped
 * through discover, and registered listeners learn of changes through the notify methods.
 */
package com.pelviza.xctung.network.core.model;

import com.pelviza.xbee.Route;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XlrDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.ListenerList;
import com.pelviza.xctung.network.NetworkAddon;
import com.pelviza.xctung.network.core.INetworkListener;
import com.pelviza.xctung.network.core.INetworkOperationProgressListener;
import com.pelviza.xctung.network.core.NetworkEvent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class Network {

	/** The scan counter wraps back to one after exceeding this value. */
	protected static final int MAX_SCAN_COUNTER = 1000;

	private XBeeDevice xbeeDevice;
	private QualityRangeFiltersConfig qualityRangeFiltersConfig;
	private INetworkOperationProgressListener progressListener;
	private INodeEventListener nodeEventListener;

	/**
	 * Working protocol found for an XLR_DM local device, cached by getProtocol; it is cleared when
	 * discovery is stopped so that the next call asks the device again.
	 */
	private XBeeProtocol xlrProtocol = null;

	private NetworkDiscoveryJob discoverJob = null;

	/**
	 * Holds INetworkListener instances; every notify method casts each entry back to that
	 * interface.
	 */
	private ListenerList listeners = new ListenerList(0);

	/**
	 * The map and the list hold the same Node objects; addNode and removeNode update both
	 * together, so getNumberOfNodes (the map size) matches the list length.
	 */
	private Hashtable<String, Node> nodeMap;
	private Vector<Node> nodeList;
	/**
	 * Each connection in this list is also held in its source node's connection list, and
	 * removeConnection takes it out of both.
	 */
	private List<Connection> connections;

	/**
	 * Zero after initialize, then 1..MAX_SCAN_COUNTER as incrementScanCounter wraps it.
	 */
	private int scanCounter;
	private long scanStartDate;
	private long scanDuration;
	private long averageNodeTimeFromLastScan;

	private String panId;
	private String channel;

	public Network(XBeeDevice xbeeDevice, INetworkOperationProgressListener progressListener,
			INodeEventListener nodelistener) {
		this.xbeeDevice = xbeeDevice;
		this.progressListener = progressListener;
		this.nodeEventListener = nodelistener;

		// Configured from the protocol the device reports, not from getProtocol, so an XLR_DM
		// device is not resolved to its working protocol here.
		qualityRangeFiltersConfig = new QualityRangeFiltersConfig(xbeeDevice.getXBeeProtocol());

		nodeMap = new Hashtable<String, Node>(0);
		nodeList = new Vector<Node>(0);
		connections = new ArrayList<Connection>(0);

		scanCounter = 0;
		scanStartDate = 0;
		scanDuration = 0;
		averageNodeTimeFromLastScan = 0;

		// Placeholders shown until setPanId and setChannel supply real values.
		panId = "?";
		channel = "?";
	}

	public void addNetworkListener(INetworkListener listener) {
		listeners.add(listener);
	}

	public void removeNetworkListener(INetworkListener listener) {
		listeners.remove(listener);
	}

	public void notifyLocalDeviceChanged(XBeeDevice source) {
		// Reports the local node as added so listeners redraw it; nothing is sent while the local
		// device has no node in the map yet.
		Node local = getLocalNode();
		if (local != null)
			notifyNetworkChanged(local, true);
	}

	void notifyNetworkChanged(Node node, boolean add) {
		notifyNetworkChanged(node, add, false);
	}

	void notifyNetworkChanged(Node node, boolean add, boolean forceRemove) {

		NetworkEvent networkEvent = new NetworkEvent(Network.this, node, add);
		// The force flag travels inside the event, so listeners can tell a forced removal from one
		// merely marked as not discovered.
		networkEvent.setForceRemove(forceRemove);

		// Iterates the array returned by getListeners rather than the live list.
		Object[] lista = listeners.getListeners();
		for (int i = 0; i < lista.length; ++i) {
			((INetworkListener) lista[i]).networkChanged(networkEvent);
		}

	}

	void notifyNetworkChanged(List<Node> nodes, List<Boolean> nodesRemoved) {
		NetworkEvent networkEvent = new NetworkEvent(Network.this, nodes,
				nodesRemoved);

		Object[] lista = listeners.getListeners();
		for (int i = 0; i < lista.length; ++i) {
			((INetworkListener) lista[i]).networkChanged(networkEvent);
		}
	}

	void notifyUpdateNetworkInformation() {
		Object[] lista = listeners.getListeners();
		for (int i = 0; i < lista.length; ++i) {
			((INetworkListener) lista[i]).updateNetworkInfo();
		}
	}

	void notifyUpdateScanInformation(Long scanRemainingTime) {
		Object[] lista = listeners.getListeners();
		for (int i = 0; i < lista.length; ++i) {
			((INetworkListener) lista[i]).updateScanInfo(scanRemainingTime);
		}
	}

	void notifyUpdateNetworkStatus(String scanStatus) {
		Object[] lista = listeners.getListeners();
		for (int i = 0; i < lista.length; ++i) {
			((INetworkListener) lista[i]).updateNetworkDiscoveryStatus(scanStatus);
		}
	}

	XBeeDevice getLocalDevice() {
		return xbeeDevice;
	}

	public Node getLocalNode() {
		return getNode(getLocalDevice());
	}

	public XBeeProtocol getProtocol() {
		XBeeProtocol protocol = getLocalDevice().getXBeeProtocol();

		// An XLR_DM device runs another protocol underneath; it is determined once and reused
		// until discovery is stopped.
		if (protocol == XBeeProtocol.XLR_DM) {
			if (xlrProtocol == null)
				xlrProtocol = XlrDevice.determineWorkingProtocol(getLocalDevice());

			return xlrProtocol;
		}

		return protocol;
	}

	public String getPanId() {
		return panId;
	}

	public String getChannel() {
		return channel;
	}

	void setPanId(String panId) {
		this.panId = panId;
	}

	void setChannel(String channel) {
		this.channel = channel;
	}

	public void discover(boolean discover, boolean force) {
		// Starting while a job is still running does nothing; a finished job is replaced by a new
		// one that reads the timeout preference again.
		if (discover) {
			if (discoverJob != null && discoverJob.isRunning())
				return;
			discoverJob = getDiscoveryJob(getDiscoveryTimeoutPreference());
			discoverJob.schedule();
		} else {
			// Stopping also clears the cached XLR protocol, so the next start determines it
			// afresh.
			xlrProtocol = null;
			if (discoverJob != null)
				discoverJob.stop(force);
		}
	}

	public boolean discoveryRunning() {
		if (discoverJob != null && discoverJob.isRunning())
			return true;
		return false;
	}

	public long getScanRemainingTime() {
		// Zero whenever no job exists or the last one has finished.
		if (discoverJob != null && discoveryRunning())
			return discoverJob.getScanRemainingTime();
		return 0L;
	}

	public String getCurrentScanStatus() {
		if (discoverJob == null)
			return "Stopped";
		return discoverJob.getScanStatus();
	}

	private NetworkDiscoveryJob getDiscoveryJob(int timeout) {
		// ZigBee, the DigiMesh family (DigiMesh, XTend DM, XLR DM) and SX each get their own job
		// type; a null or any other protocol gets the base job.
		XBeeProtocol protocol = getProtocol();
		if (protocol == null)
			return new NetworkDiscoveryJob(this, timeout);

		switch (protocol) {
		case ZIGBEE:
			return new ZigBeeNetworkDiscoveryJob(this, timeout);
		case DIGI_MESH:
		case XTEND_DM:
		case XLR_DM:
			return new DigiMeshNetworkDiscoveryJob(this, timeout);
		case SX:
			return new SXNetworkDiscoveryJob(this, timeout);
		default:
			return new NetworkDiscoveryJob(this, timeout);
		}
	}

	private Node createNode(final XBeeDevice device) throws XBeeException {
		return new Node(device, this);
	}

	private Node createNode(final XBeeDevice device, final XBeeDevice source)
			throws XBeeException {
		return new Node(device, this, source);
	}

	/**
	 * Resets the counter to 0 and the start date, which also zeroes the estimated duration; with
	 * removeAll every node and connection is stamped 0 as well, and purgeNodes treats nodes
	 * stamped 0 as stale.
	 */
	synchronized void initialize(boolean removeAll) {
		scanCounter = 0;
		setScanStartDate(0L);

		if (!removeAll)
			return;

		for (Node node : nodeList) {
			node.setScanCounter(scanCounter);
		}

		for (Connection connection : connections) {
			connection.setScanCounterSource(scanCounter);
			connection.setScanCounterDestination(scanCounter);
		}
	}

	List<Node> getNodes() {
		return nodeList;
	}

	public List<Node> getNodeList() {
		// A copy, so callers can iterate it while the network changes; getNodes returns the live
		// list.
		return new Vector<Node>(nodeList);
	}

	public int getNumberOfNodes() {
		return nodeMap.size();
	}

	public synchronized int getNumberOfDiscoveredNodes() {
		// Counts only nodes stamped with the current counter, that is, those refreshed in the
		// running scan.
		int nodesNumber = 0;
		for (Node n : nodeList) {
			if (n.getScanCounter() == getScanCounter())
				nodesNumber++;
		}
		return nodesNumber;
	}

	public synchronized Vector<Node> getNodes(XBeeDeviceType deviceType) {
		Vector<Node> result = new Vector<Node>(0);
		for (Node node : nodeList) {
			if (node.getDeviceRole() == deviceType) {
				result.add(node);
			}
		}
		return result;
	}

	List<Connection> getConnections() {
		return connections;
	}

	public List<Connection> getConnectionsList() {
		return new Vector<Connection>(connections);
	}

	/**
	 * The counter stays within 0..1000; 1000 increments to 1001, which wraps to 1.
	 */
	public void incrementScanCounter() {
		scanCounter++;
		if (scanCounter > MAX_SCAN_COUNTER)
			scanCounter = 1;
	}

	public int getScanCounter() {
		return scanCounter;
	}

	public long getEstimatedScanDuration() {
		return scanDuration;
	}

	public long getScanStarDate() {
		return scanStartDate;
	}

	long getAverageNodeTimeFromLastScan() {
		return averageNodeTimeFromLastScan;
	}

	void setEstimatedScanDuration(long nodeTime) {
		this.scanDuration = nodeTime;
	}

	void setScanStartDate(long scanStartDate) {
		// A start date of 0 means no scan is in progress, so the duration estimate is cleared with
		// it.
		this.scanStartDate = scanStartDate;
		if (scanStartDate == 0)
			setEstimatedScanDuration(0L);
	}

	void setAverageNodeTimeFromLastScan(long averageNodeTimeFromLastScan) {
		this.averageNodeTimeFromLastScan = averageNodeTimeFromLastScan;
	}

	public Node addNode(XBeeDevice node) {
		return addNode(node, null);
	}

	public Node addNode(XBeeDevice node, XBeeDevice source) {
		// Returns null both when creating the Node throws and when addNode(Node) rejects it.
		Node result = null;
		try {
			result = addNode(createNode(node, source));
		} catch (XBeeException e) {
		}

		return result;
	}

	/**
	 * Matches by address. Example with counter 5: an unknown address is stored, stamped 5 and
	 * returned; a known address stamped 3 keeps its existing Node object, takes the new device, is
	 * stamped 5 and returned; the same address again during scan 5 returns null.
	 */
	public Node addNode(Node node) {
		if (node == null)
			return null;

		Node result = nodeMap.get(node.getAddress());
		if (result == null) { // new node created
			nodeMap.put(node.getAddress(), node);
			nodeList.add(node);
			node.setScanCounter(scanCounter);
			return node;
		}

		if (result.getScanCounter() != scanCounter) { // not replaced yet
			// The stored Node object is kept, so its connections and selection stay attached; only
			// the device reference is swapped.
			result.device = node.getXBeeDevice();
			result.setScanCounter(scanCounter);

			return result;
		}

		return null;
	}

	/**
	 * Adds a connection to the given nodes and returns a boolean indicating if
	 * the connection was successfully added.
	 * 
	 * @param source
	 *            Connection source node
	 * @param destination
	 *            Connection destination node
	 * @param lqi
	 *            Connection LQI
	 * @param reverseLqi
	 *            Connection LQI in the reverse direction
	 * 
	 * @return True if the connection was successfully added, false otherwise.
	 */
	public boolean addConnection(Node source, Node destination, int lqi, int reverseLqi) {
		if (source == null || destination == null)
			return false;

		Connection connection = new Connection(source, destination, lqi, reverseLqi, Route.RouteStatus.UNKNOWN,
				Route.RouteStatus.UNKNOWN);
		return addConnection(connection, false);
	}

	public boolean addConnection(Connection connection, boolean replace) {
		if (connection == null)
			return false;

		Connection newConnection;
		Node auxSource;
		Node auxDestination;

		// Endpoints are resolved by address; with replace, or when missing, they go through
		// addNode, which returns null for a node already refreshed this scan, and the connection
		// is then refused.
		auxSource = nodeMap.get(connection.getSourceAddress());
		auxDestination = nodeMap.get(connection.getDestinationAddress());

		if (auxSource == null || replace)
			auxSource = addNode(connection.getSource());
		if (auxDestination == null || replace)
			auxDestination = addNode(connection.getDestination());

		if (auxSource == null || auxDestination == null)
			return false;

		// indexOf relies on Connection equality; the reversed pair is looked up on the destination
		// node, so a link stored as B to A is found when A to B arrives.
		int connectionIndex = auxSource.getConnections().indexOf(connection);
		newConnection = new Connection(auxDestination, auxSource);
		int inverseConnectionIndex = auxDestination.getConnections().indexOf(newConnection);

		// saving connection
		if (connectionIndex == -1 && inverseConnectionIndex == -1) {
			auxSource.getConnections().add(connection);
			connections.add(connection);
			// A new connection starts selected only when exactly one node is selected and it is
			// one of the two endpoints.
			connection.setSelected(getSelectedNodes().size() == 1
					&& (auxSource.isSelected() || auxDestination.isSelected()));
			connection.setScanCounterSource(scanCounter);

			return true;
		}

		if (connectionIndex > -1) {
			Connection existingConnection = auxSource.getConnections().get(connectionIndex);

			// Each direction is refreshed at most once per scan; a second report in the same scan
			// returns false.
			if (existingConnection.getScanCounterSource() != scanCounter) {
				existingConnection.setLQISourceDestination(connection.getLQISourceDestinationValue());
				existingConnection.setStatusSourceDestination(connection.getStatusSourceDestination());
				existingConnection.setScanCounterSource(scanCounter);

				return true;
			}
		} else {
			Connection existingConnection = auxDestination.getConnections().get(inverseConnectionIndex);

			if (existingConnection.getScanCounterDestination() != scanCounter) {
				// The incoming source-to-destination values fill the reverse-direction fields of
				// the stored connection, because the stored one points the other way.
				existingConnection.setLQIDestinationSource(connection.getLQISourceDestinationValue());
				existingConnection.setStatusDestinationSource(connection.getStatusSourceDestination());
				existingConnection.setScanCounterDestination(scanCounter);

				return true;
			}
		}

		return false;
	}

	public void removeNode(XBeeDevice node, boolean force) {
		try {
			// A fresh Node is built only to carry the address for the map lookup; a creation
			// failure makes this call do nothing.
			removeNode(createNode(node), force);
		} catch (XBeeException e) {
		}
	}

	public void removeNode(Node node, boolean force) {
		if (node == null)
			// can't remove this node
			return;

		Node auxRemove = nodeMap.get(node.getAddress());
		if (auxRemove == null)
			// node not included in the map
			return;

		// Without a physical removal the node and its links stay in the model and are only marked
		// unreachable via an LQI of -9999.
		boolean remove = force || NetworkAddon.getNetworkPreferences().getRemovedNotDiscoveredNodesPreference();

		if (remove) {
			nodeMap.remove(auxRemove.getAddress());
			nodeList.remove(auxRemove);
		}

		// Outgoing links leave the global list but stay in the removed node's own connection list.
		for (Connection connection : auxRemove.getConnections()) {
			if (remove) {
				connections.remove(connection);
			} else {
				connection.setLQISourceDestination(-9999);
			}
		}

		// now check if there are other devices with connection to this node
		List<Connection> toBeRemoved = new ArrayList<Connection>(0);
		// Incoming links are collected in both modes: for removal, or for the ZigBee reachability
		// check below.
		for (Connection connection : connections) {
			if (connection.getDestination().equals(auxRemove)) {
				if (remove) {
					toBeRemoved.add(connection);
				} else {
					toBeRemoved.add(connection);
					connection.setLQISourceDestination(-9999);
				}
			}
		}

		if (remove) {
			// Collected first and removed afterwards, since removeConnection changes the
			// connections list being iterated above.
			for (Connection connection : toBeRemoved) {
				removeConnection(connection);
			}

		} else if (node.getXBeeDevice().getXBeeProtocol() == XBeeProtocol.ZIGBEE) {
			// Do this check only for ZigBee devices
			// Set the node to non-reachable as soon as one of the collected
			// connections comes from a non-reachable node
			for (Connection connection : toBeRemoved) {
				if (!connection.getSource().isReachable()) {
					node.setReachable(false);
					return;
				}
			}
		}
	}

	public void removeConnection(Connection connection) {
		// Only the source node holds the connection in its own list, so that list and the global
		// list are all that need updating.
		if (connection == null)
			return;

		Node source = connection.getSource();

		source.getConnections().remove(connection);
		getConnections().remove(connection);
	}

	public synchronized ArrayList<Node> purgeNodes(boolean forceRemoveNodes) {
		ArrayList<Node> nodesToPurge = new ArrayList<Node>(0);

		// Nodes are only collected here; removeNode changes nodeList, so removing inside this loop
		// would break the iteration.
		for (Node node : nodeList) {
			// A counter of 0 counts as stale even when the current counter is also 0, so nodes
			// marked during a reset are purged.
			if (node.getScanCounter() == 0 || node.getScanCounter() != scanCounter || !node.isReachable())
				nodesToPurge.add(node);
		}

		for (Node node : nodesToPurge) {
			removeNode(node, forceRemoveNodes);
		}

		return nodesToPurge;
	}

	public ArrayList<Connection> purgeConnections(boolean forceRemoveConnections) {
		// creating some arrays to manage nodes connections
		ArrayList<Connection> connectionsToPurge = new ArrayList<Connection>(0);

		// checking the connections not refreshed in the current scan
		for (Connection connection : getConnections()) {
			// Example with counter 7: a link stamped 7 on both sides survives unless both LQIs are
			// already -9999; source 7 and destination 6 only marks the reverse LQI; both sides
			// below 7 marks both LQIs and queues the link for removal.
			if (connection.getScanCounterSource() != scanCounter && connection.getScanCounterDestination() != scanCounter) {
				connection.setLQISourceDestination(-9999);
				connection.setLQIDestinationSource(-9999);
				connectionsToPurge.add(connection);
			} else if (connection.getScanCounterSource() != scanCounter) {
				connection.setLQISourceDestination(-9999);
			} else if (connection.getScanCounterDestination() != scanCounter) {
				connection.setLQIDestinationSource(-9999);
			} else if (connection.getLQISourceDestinationValue() == -9999
					&& connection.getLQIDestinationSourceValue() == -9999) {
				connectionsToPurge.add(connection);
			}
		}

		// removing the purged connections when forced or configured to do so
		if (forceRemoveConnections || NetworkAddon.getNetworkPreferences().getRemovedNotDiscoveredNodesPreference()) {
			// Without force or the preference, queued links stay in place with their LQIs set to
			// -9999 and are still returned.
			for (Connection connection : connectionsToPurge) {
				removeConnection(connection);
			}
		}

		return connectionsToPurge;
	}

	public ArrayList<Connection> purgeNodeConnections(Node node, boolean force) {
		// creating some arrays to manage nodes connections
		ArrayList<Connection> connectionsToPurge = new ArrayList<Connection>(0);

		// checking the node connections not refreshed in the current scan
		List<Connection> list = node.getConnections();
		// Only the node's outgoing links are checked; one is queued when its forward side is stale
		// and its reverse side was refreshed this scan but still reports -9999.
		for (Connection connection : list) {
			if (connection.getScanCounterSource() != scanCounter) {
				connection.setLQISourceDestination(-9999);
				if (connection.getScanCounterDestination() == scanCounter
						&& connection.getLQIDestinationSourceValue() == -9999)
					connectionsToPurge.add(connection);
			}
		}

		// removing the purged connections when forced or configured to do so
		if (force || NetworkAddon.getNetworkPreferences().getRemovedNotDiscoveredNodesPreference()) {
			for (Connection connection : connectionsToPurge) {
				removeConnection(connection);
			}
		}

		return connectionsToPurge;
	}

	public List<Node> getDestinationNodes(Node node) {
		ArrayList<Node> nodes = new ArrayList<Node>(0);

		// One entry per outgoing connection of the node, in that node's connection order.
		for (Connection connection : node.getConnections()) {
			nodes.add(connection.getDestination());
		}

		return nodes;
	}

	public List<Connection> getConnectionsWithDest(Node node) {
		List<Connection> res = new ArrayList<Connection>(0);
		if (node == null)
			return res;
		// Scans the whole global list, since incoming links are not held on the destination node.
		for (Connection connection : getConnections()) {
			if (connection.getDestination().equals(node))
				res.add(connection);
		}
		return res;
	}

	Node getNode(XBeeDevice node) {
		// Looks up by the device's address string.
		return nodeMap.get(node.getAddressString());
	}

	public synchronized void initializeSelection() {
		for (Node node : nodeList)
			node.setSelected(false, true);
	}

	public synchronized List<Node> getSelectedNodes() {
		Vector<Node> result = new Vector<Node>(0);
		for (Node node : nodeList) {
			if (node.isSelected())
				result.add(node);
		}
		return result;
	}

	int getDiscoveryTimeoutPreference() {
		// When the protocol is unknown these three methods fall back to fixed defaults: 30, 1 and
		// 0.
		String protocol = getCurrentMeshPreference();
		if (protocol == null)
			return 30;
		return NetworkAddon.getNetworkPreferences().getDiscoveryTimeoutPreference(protocol);
	}

	int getTimeBetweenNodesPreference() {
		String protocol = getCurrentMeshPreference();
		if (protocol == null)
			return 1;
		return NetworkAddon.getNetworkPreferences().getTimeBetweenNodesPreference(protocol);
	}

	int getDiscoveryModePreference() {
		String protocol = getCurrentMeshPreference();
		if (protocol == null)
			return 0;
		return NetworkAddon.getNetworkPreferences().getDiscoveryModePreference(protocol);
	}

	private String getCurrentMeshPreference() {
		XBeeProtocol protocol = getProtocol();
		if (protocol == null)
			return null;

		String res;
		switch (protocol) {
		case ZIGBEE:
			res = "zigbee";
			break;
		case DIGI_MESH:
		case XTEND_DM:
		case XLR_DM:
		// SX shares the DigiMesh preference set, even though it gets its own discovery job type.
		case SX:
			res = "digimesh";
			break;
		default:
			// Any other protocol reads the raw 802.15.4 preference set.
			res = "raw802.15.4";
			break;
		}

		return res;
	}

	// Gets
	public QualityRangeFiltersConfig getQualityRangeFiltersConfig() {
		return qualityRangeFiltersConfig;
	}

	public INetworkOperationProgressListener getProgressListener() {
		return progressListener;
	}

	public INodeEventListener getNodeEventListener() {
		return nodeEventListener;
	}

}
