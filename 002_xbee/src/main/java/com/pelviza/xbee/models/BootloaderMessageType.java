package com.pelviza.xbee.models;

/**
 * Type of a message of the over-the-air bootloader.
 */
public enum BootloaderMessageType {

	MESSAGE_ACK(6, "Acknowledge"),
	MESSAGE_NACK(21, "Not acknowledge"),
	MESSAGE_NO_MAC_ACK(64, "No MAC acknowledge"),
	MESSAGE_QUERY(81, "Query"),
	MESSAGE_QUERY_RESPONSE(82, "Query response"),
	UNKNOWN(255, "Unknown");

	// Variables.
	private final int id;
	private final String description;

	BootloaderMessageType(int id, String description) {
		this.id = id;
		this.description = description;
	}

	/**
	 * Returns the identifier.
	 *
	 * @return The identifier.
	 */
	public int getID() {
		return id;
	}

	/**
	 * Returns the description.
	 *
	 * @return The description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the value with the given identifier.
	 *
	 * @param id Identifier.
	 *
	 * @return The value, {@code UNKNOWN} if none matches.
	 */
	public static BootloaderMessageType get(int id) {
		for (BootloaderMessageType value : values())
			if (value.id == id)
				return value;
		return UNKNOWN;
	}
}
