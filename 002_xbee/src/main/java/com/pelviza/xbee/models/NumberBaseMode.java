package com.pelviza.xbee.models;

/**
 * Base a numeric value is shown and written in.
 */
public enum NumberBaseMode {

	UNSIGNED_HEX(0, "Unsigned hexadecimal"),
	SIGNED_DECIMAL(1, "Signed decimal"),
	UNSIGNED_DECIMAL(2, "Unsigned decimal");

	// Variables.
	private final int id;
	private final String description;

	NumberBaseMode(int id, String description) {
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
	public static NumberBaseMode get(int id) {
		for (NumberBaseMode value : values())
			if (value.id == id)
				return value;
		return null;
	}
}
