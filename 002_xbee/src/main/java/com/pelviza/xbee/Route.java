package com.pelviza.xbee;

import com.pelviza.xbee.models.XBee16BitAddress;

/**
 * An entry of the route table of a ZigBee device.
 */
public class Route {

	/**
	 * Status of a route.
	 */
	public enum RouteStatus {

		ACTIVE(0, "Active"),
		DISCOVERY_UNDERWAY(1, "Discovery underway"),
		DISCOVERY_FAILED(2, "Discovery failed"),
		INACTIVE(3, "Inactive"),
		VALIDATION_UNDERWAY(4, "Validation underway"),
		UNKNOWN(-1, "Unknown");

		// Variables.
		private final int id;
		private final String name;

		RouteStatus(int id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Returns the status identifier.
		 *
		 * @return The identifier.
		 */
		public int getID() {
			return id;
		}

		/**
		 * Returns the status name.
		 *
		 * @return The name.
		 */
		public String getName() {
			return name;
		}

		/**
		 * Returns the status with the given identifier.
		 *
		 * @param id Status identifier.
		 *
		 * @return The status, {@code UNKNOWN} if none matches.
		 */
		public static RouteStatus get(int id) {
			for (RouteStatus status : values())
				if (status.id == id)
					return status;
			return UNKNOWN;
		}
	}

	// Variables.
	private final XBee16BitAddress destinationAddress;
	private final XBee16BitAddress nextHopAddress;
	private final RouteStatus status;

	/**
	 * Class constructor. Instantiates a new {@code Route}.
	 *
	 * @param destinationAddress 16-bit address of the destination.
	 * @param nextHopAddress 16-bit address of the next hop.
	 * @param status Status of the route.
	 */
	public Route(XBee16BitAddress destinationAddress, XBee16BitAddress nextHopAddress, RouteStatus status) {
		this.destinationAddress = destinationAddress;
		this.nextHopAddress = nextHopAddress;
		this.status = status;
	}

	/**
	 * Returns the 16-bit address of the destination.
	 *
	 * @return The destination address.
	 */
	public XBee16BitAddress getDestinationAddress() {
		return destinationAddress;
	}

	/**
	 * Returns the 16-bit address of the next hop.
	 *
	 * @return The next hop address.
	 */
	public XBee16BitAddress getNextHopAddress() {
		return nextHopAddress;
	}

	/**
	 * Returns the status of the route.
	 *
	 * @return The status.
	 */
	public RouteStatus getStatus() {
		return status;
	}
}
