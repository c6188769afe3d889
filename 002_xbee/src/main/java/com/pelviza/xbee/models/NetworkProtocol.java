package com.pelviza.xbee.models;

/**
 * Transport protocol of an IP frame.
 */
public enum NetworkProtocol {

	UDP(0, "UDP"),
	TCP(1, "TCP"),
	SSL(4, "SSL"),
	COAP(3, "CoAP");

	// Variables.
	private final int id;
	private final String description;

	NetworkProtocol(int id, String description) {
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
	 * @return The value, {@code null} if none matches.
	 */
	public static NetworkProtocol get(int id) {
		for (NetworkProtocol value : values())
			if (value.id == id)
				return value;
		return null;
	}
}
