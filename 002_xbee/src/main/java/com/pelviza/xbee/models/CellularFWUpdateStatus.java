package com.pelviza.xbee.models;

/**
 * Status of a cellular modem firmware block transfer.
 */
public enum CellularFWUpdateStatus {

	SUCCESS(0, "Success"),
	ERROR(1, "Error"),
	INVALID_BLOCK(2, "Invalid block"),
	UNKNOWN(255, "Unknown");

	// Variables.
	private final int id;
	private final String description;

	CellularFWUpdateStatus(int id, String description) {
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
	public static CellularFWUpdateStatus get(int id) {
		for (CellularFWUpdateStatus value : values())
			if (value.id == id)
				return value;
		return UNKNOWN;
	}
}
