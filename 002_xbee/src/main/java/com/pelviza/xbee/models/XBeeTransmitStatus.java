package com.pelviza.xbee.models;

/**
 * Delivery status of a transmitted frame.
 */
public enum XBeeTransmitStatus {

	SUCCESS(0x00, "Success"),
	NO_ACK(0x01, "No acknowledgement received"),
	CCA_FAILURE(0x02, "CCA failure"),
	PURGED(0x03, "Transmission purged"),
	INVALID_DESTINATION(0x15, "Invalid destination endpoint"),
	NETWORK_ACK_FAILURE(0x21, "Network ACK failure"),
	NOT_JOINED_NETWORK(0x22, "Not joined to network"),
	SELF_ADDRESSED(0x23, "Self-addressed"),
	ADDRESS_NOT_FOUND(0x24, "Address not found"),
	ROUTE_NOT_FOUND(0x25, "Route not found"),
	NO_SS_CONNECTION(0x34, "No secure session connection"),
	PAYLOAD_TOO_LARGE(0x74, "Data payload too large"),
	UNKNOWN(0xFF, "Unknown");

	// Variables.
	private final int id;
	private final String description;

	XBeeTransmitStatus(int id, String description) {
		this.id = id;
		this.description = description;
	}

	/**
	 * Returns the status identifier.
	 *
	 * @return The identifier.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Returns the status description.
	 *
	 * @return The description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the status with the given identifier.
	 *
	 * @param id Status identifier.
	 *
	 * @return The status, {@code UNKNOWN} if none matches.
	 */
	public static XBeeTransmitStatus get(int id) {
		for (XBeeTransmitStatus status : values())
			if (status.id == id)
				return status;
		return UNKNOWN;
	}

	@Override
	public String toString() {
		return description;
	}
}
