package com.pelviza.xctung.network.core.model;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeProtocol;

import java.util.List;
import java.util.Vector;

/**
 * A device of a {@code Network}. Nodes are unique by address; each one holds
 * the connections it reported (outgoing) and the scan counter of the last
 * scan that found it.
 */
public class Node {

	// Variables.
	/** The device of the node; a new scan may replace it (see Network#addNode). */
	XBeeDevice device;

	private Network network;
	private XBeeDevice source;

	private List<Connection> connections = new Vector<Connection>(0);

	private int scanCounter = 0;

	private boolean reachable = true;
	private boolean selected = false;
	private boolean found = false;

	/**
	 * Class constructor. Instantiates a new {@code Node} for the given device.
	 * 
	 * @param device The device of the node.
	 * @param network The network the node belongs to.
	 * 
	 * @throws XBeeException If the device has no address.
	 */
	public Node(XBeeDevice device, Network network) throws XBeeException {
		this(device, network, null);
	}

	/**
	 * Class constructor. Instantiates a new {@code Node} for the given device,
	 * reported by the given source device.
	 * 
	 * @param device The device of the node.
	 * @param network The network the node belongs to.
	 * @param source The device that reported this node, {@code null} if none.
	 * 
	 * @throws XBeeException If the device has no address.
	 */
	public Node(XBeeDevice device, Network network, XBeeDevice source) throws XBeeException {
		if (device == null || device.getAddressString() == null)
			throw new XBeeException(XBeeException.GENERIC_ERROR, "Cannot create a network node of a device without address.");
		this.device = device;
		this.network = network;
		this.source = source;
	}

	/**
	 * Returns the address of the node, the key of the node in its network.
	 * 
	 * @return The address of the node device.
	 */
	public String getAddress() {
		return device.getAddressString();
	}

	/**
	 * Returns the address of the node.
	 * 
	 * @return The address of the node device.
	 */
	public String getAddressString() {
		return getAddress();
	}

	/**
	 * Returns the 16-bit address of the node.
	 * 
	 * @return The 16-bit address, "?" if unknown.
	 */
	public String get16bitAddress() {
		return device.get16bitAddress() == null ? "?" : device.get16bitAddress().toString();
	}

	/**
	 * Returns the node identifier (NI) of the node.
	 * 
	 * @return The node identifier.
	 */
	public String getNodeId() {
		return device.getNodeIdentifier();
	}

	/**
	 * Returns the role of the node in the network.
	 * 
	 * @return The device type, {@code UNKNOWN} if it is not known.
	 */
	public XBeeDeviceType getDeviceRole() {
		return device.getDeviceType() == null ? XBeeDeviceType.UNKNOWN : device.getDeviceType();
	}

	/**
	 * Returns the protocol of the network of the node.
	 * 
	 * @return The working protocol of the network.
	 */
	public XBeeProtocol getProtocol() {
		return network.getProtocol();
	}

	/**
	 * Returns the network of the node.
	 * 
	 * @return The network.
	 */
	public Network getNetwork() {
		return network;
	}

	/**
	 * Returns the device of the node.
	 * 
	 * @return The device of the node.
	 */
	public XBeeDevice getXBeeDevice() {
		return device;
	}

	/**
	 * Returns whether this is the node of the local device of the network.
	 * 
	 * @return {@code true} for the local node.
	 */
	public boolean isLocalNode() {
		return getAddress().equals(network.getLocalDevice().getAddressString());
	}

	/**
	 * Returns the node that reported this node.
	 * 
	 * @return The parent node, {@code null} if none.
	 */
	public Node getParent() {
		if (source == null)
			return null;
		return network.getNode(source);
	}

	/**
	 * Returns the connections reported by this node (the live list).
	 * 
	 * @return The outgoing connections.
	 */
	public List<Connection> getConnections() {
		return connections;
	}

	/**
	 * Returns a copy of the connections reported by this node.
	 * 
	 * @return The outgoing connections.
	 */
	public List<Connection> getConnectionsList() {
		return new Vector<Connection>(connections);
	}

	/**
	 * Returns the connections of other nodes that end in this node.
	 * 
	 * @return The incoming connections.
	 */
	public List<Connection> getConnectedTo() {
		return network.getConnectionsWithDest(this);
	}

	/**
	 * Returns the outgoing connections as text, one
	 * {@code address(quality/reverse quality)} for each, separated by spaces.
	 * 
	 * @return The connections string.
	 */
	public String getConnectionsString() {
		StringBuilder sb = new StringBuilder();
		for (Connection connection : getConnectionsList()) {
			if (sb.length() > 0)
				sb.append(" ");
			sb.append(connection.getDestinationAddress()).append("(")
				.append(connection.getLQISourceDestination()).append("/")
				.append(connection.getLQIDestinationSource()).append(")");
		}
		return sb.toString();
	}

	/**
	 * Returns the counter of the last scan that found this node.
	 * 
	 * @return The scan counter.
	 */
	public int getScanCounter() {
		return scanCounter;
	}

	/**
	 * Sets the counter of the last scan that found this node.
	 * 
	 * @param scanCounter The scan counter.
	 */
	public void setScanCounter(int scanCounter) {
		this.scanCounter = scanCounter;
	}

	/**
	 * Increments the scan counter, wrapping as the network one does.
	 */
	public void incrementScanCounter() {
		scanCounter++;
		if (scanCounter > Network.MAX_SCAN_COUNTER)
			scanCounter = 1;
	}

	/**
	 * Returns whether the node is reachable.
	 * 
	 * @return {@code true} if reachable.
	 */
	public boolean isReachable() {
		return reachable;
	}

	/**
	 * Sets whether the node is reachable and notifies a change.
	 * 
	 * @param reachable {@code true} if reachable.
	 */
	public void setReachable(boolean reachable) {
		if (this.reachable == reachable)
			return;
		this.reachable = reachable;
		if (network.getNodeEventListener() != null)
			network.getNodeEventListener().reachable(this);
	}

	/**
	 * Returns whether the node is selected.
	 * 
	 * @return {@code true} if selected.
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Selects or deselects the node. The connections of a node selected alone
	 * are selected with it.
	 * 
	 * @param selected {@code true} to select the node.
	 * @param single {@code true} if the node is the only one selected.
	 */
	public void setSelected(boolean selected, boolean single) {
		this.selected = selected;
		for (Connection connection : getConnectionsList())
			connection.setSelected(selected && single);
		for (Connection connection : getConnectedTo())
			connection.setSelected(selected && single);
		if (network.getNodeEventListener() != null)
			network.getNodeEventListener().selected(this);
	}

	/**
	 * Returns whether the node is marked as found by a search.
	 * 
	 * @return {@code true} if found.
	 */
	public boolean isFound() {
		return found;
	}

	/**
	 * Marks the node as found or not found by a search and notifies it.
	 * 
	 * @param found {@code true} if found.
	 */
	public void setFound(boolean found) {
		this.found = found;
		if (network.getNodeEventListener() != null)
			network.getNodeEventListener().found(this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Node))
			return false;
		return getAddress().equals(((Node) obj).getAddress());
	}

	@Override
	public int hashCode() {
		return getAddress().hashCode();
	}
}
