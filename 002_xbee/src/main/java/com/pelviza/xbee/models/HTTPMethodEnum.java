package com.pelviza.xbee.models;

/**
 * Method of a CoAP request.
 */
public enum HTTPMethodEnum {

	EMPTY(0, "Empty"),
	GET(1, "GET"),
	POST(2, "POST"),
	PUT(3, "PUT"),
	DELETE(4, "DELETE");

	// Variables.
	private final int id;
	private final String description;

	HTTPMethodEnum(int id, String description) {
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
	public static HTTPMethodEnum get(int id) {
		for (HTTPMethodEnum value : values())
			if (value.id == id)
				return value;
		return null;
	}
}
