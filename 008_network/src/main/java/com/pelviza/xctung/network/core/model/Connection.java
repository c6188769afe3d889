package com.pelviza.xctung.network.core.model;

import com.pelviza.xbee.Route;

/**
 * A link between two nodes of a {@code Network}, in both directions: the
 * quality and route status from the source to the destination, and from the
 * destination to the source. Each direction stores the scan counter of the
 * last scan that refreshed it. A quality of -9999 means no reading.
 */
public class Connection {

	// Constants.
	private static final int NO_QUALITY = -9999;

	// Variables.
	private Node source;
	private Node destination;

	private int lqiSourceDestination;
	private int lqiDestinationSource;

	private Route.RouteStatus statusSourceDestination;
	private Route.RouteStatus statusDestinationSource;

	private int scanCounterSource = 0;
	private int scanCounterDestination = 0;

	private boolean selected = false;

	/**
	 * Class constructor. Instantiates a new {@code Connection} with the given
	 * qualities and route statuses.
	 * 
	 * @param source The source node.
	 * @param destination The destination node.
	 * @param lqiSourceDestination The quality from source to destination.
	 * @param lqiDestinationSource The quality from destination to source.
	 * @param statusSourceDestination The route status from source to destination.
	 * @param statusDestinationSource The route status from destination to source.
	 */
	public Connection(Node source, Node destination, int lqiSourceDestination, int lqiDestinationSource,
			Route.RouteStatus statusSourceDestination, Route.RouteStatus statusDestinationSource) {
		this.source = source;
		this.destination = destination;
		this.lqiSourceDestination = lqiSourceDestination;
		this.lqiDestinationSource = lqiDestinationSource;
		this.statusSourceDestination = statusSourceDestination;
		this.statusDestinationSource = statusDestinationSource;
	}

	/**
	 * Class constructor. Instantiates a new {@code Connection} with unknown
	 * qualities and route statuses.
	 * 
	 * @param source The source node.
	 * @param destination The destination node.
	 */
	public Connection(Node source, Node destination) {
		this(source, destination, NO_QUALITY, NO_QUALITY, Route.RouteStatus.UNKNOWN, Route.RouteStatus.UNKNOWN);
	}

	/**
	 * Returns the source node.
	 * 
	 * @return The source node.
	 */
	public Node getSource() {
		return source;
	}

	/**
	 * Returns the destination node.
	 * 
	 * @return The destination node.
	 */
	public Node getDestination() {
		return destination;
	}

	/**
	 * Returns the address of the source node.
	 * 
	 * @return The source address.
	 */
	public String getSourceAddress() {
		return source.getAddress();
	}

	/**
	 * Returns the address of the destination node.
	 * 
	 * @return The destination address.
	 */
	public String getDestinationAddress() {
		return destination.getAddress();
	}

	/**
	 * Returns the quality from source to destination.
	 * 
	 * @return The quality value, -9999 if there is no reading.
	 */
	public int getLQISourceDestinationValue() {
		return lqiSourceDestination;
	}

	/**
	 * Returns the quality from destination to source.
	 * 
	 * @return The quality value, -9999 if there is no reading.
	 */
	public int getLQIDestinationSourceValue() {
		return lqiDestinationSource;
	}

	/**
	 * Returns the quality from source to destination as text.
	 * 
	 * @return The quality, "?" if there is no reading.
	 */
	public String getLQISourceDestination() {
		return lqiSourceDestination == NO_QUALITY ? "?" : String.valueOf(lqiSourceDestination);
	}

	/**
	 * Returns the quality from destination to source as text.
	 * 
	 * @return The quality, "?" if there is no reading.
	 */
	public String getLQIDestinationSource() {
		return lqiDestinationSource == NO_QUALITY ? "?" : String.valueOf(lqiDestinationSource);
	}

	/**
	 * Sets the quality from source to destination.
	 * 
	 * @param lqi The quality value, -9999 for no reading.
	 */
	public void setLQISourceDestination(int lqi) {
		lqiSourceDestination = lqi;
	}

	/**
	 * Sets the quality from destination to source.
	 * 
	 * @param lqi The quality value, -9999 for no reading.
	 */
	public void setLQIDestinationSource(int lqi) {
		lqiDestinationSource = lqi;
	}

	/**
	 * Returns the route status from source to destination.
	 * 
	 * @return The route status.
	 */
	public Route.RouteStatus getStatusSourceDestination() {
		return statusSourceDestination;
	}

	/**
	 * Returns the route status from destination to source.
	 * 
	 * @return The route status.
	 */
	public Route.RouteStatus getStatusDestinationSource() {
		return statusDestinationSource;
	}

	/**
	 * Sets the route status from source to destination.
	 * 
	 * @param status The route status.
	 */
	public void setStatusSourceDestination(Route.RouteStatus status) {
		statusSourceDestination = status;
	}

	/**
	 * Sets the route status from destination to source.
	 * 
	 * @param status The route status.
	 */
	public void setStatusDestinationSource(Route.RouteStatus status) {
		statusDestinationSource = status;
	}

	/**
	 * Returns the counter of the last scan that refreshed the source side.
	 * 
	 * @return The scan counter of the source side.
	 */
	public int getScanCounterSource() {
		return scanCounterSource;
	}

	/**
	 * Sets the counter of the last scan that refreshed the source side.
	 * 
	 * @param scanCounter The scan counter.
	 */
	public void setScanCounterSource(int scanCounter) {
		scanCounterSource = scanCounter;
	}

	/**
	 * Returns the counter of the last scan that refreshed the destination side.
	 * 
	 * @return The scan counter of the destination side.
	 */
	public int getScanCounterDestination() {
		return scanCounterDestination;
	}

	/**
	 * Sets the counter of the last scan that refreshed the destination side.
	 * 
	 * @param scanCounter The scan counter.
	 */
	public void setScanCounterDestination(int scanCounter) {
		scanCounterDestination = scanCounter;
	}

	/**
	 * Returns whether either side was refreshed in the current scan of the
	 * network.
	 * 
	 * @return {@code true} if the connection was seen in the current scan.
	 */
	public boolean discoveredInCurrentScan() {
		int current = source.getNetwork().getScanCounter();
		return scanCounterSource == current || scanCounterDestination == current;
	}

	/**
	 * Returns whether the connection is selected.
	 * 
	 * @return {@code true} if selected.
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Selects or deselects the connection.
	 * 
	 * @param selected {@code true} to select the connection.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Connection))
			return false;
		Connection connection = (Connection) obj;
		return getSourceAddress().equals(connection.getSourceAddress())
				&& getDestinationAddress().equals(connection.getDestinationAddress());
	}

	@Override
	public int hashCode() {
		return getSourceAddress().hashCode() * 31 + getDestinationAddress().hashCode();
	}

	@Override
	public String toString() {
		return getSourceAddress() + " >>> " + getDestinationAddress() + " (" + getLQISourceDestination() + "/"
				+ getLQIDestinationSource() + ")";
	}
}
