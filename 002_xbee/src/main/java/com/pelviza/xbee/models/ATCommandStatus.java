package com.pelviza.xbee.models;

/**
 * Status of an AT command response.
 */
public enum ATCommandStatus {

	OK(0, "Status OK"),
	ERROR(1, "Status Error"),
	INVALID_COMMAND(2, "Invalid command"),
	INVALID_PARAMETER(3, "Invalid parameter"),
	TX_FAILURE(4, "Transmission failure"),
	NO_SECURE_SESSION(0x0B, "No secure session: remote command access is not allowed"),
	ENCRYPTION_ERROR(0x0C, "Encryption error"),
	UNKNOWN(0xFF, "Unknown status");

	// Variables.
	private final int id;
	private final String description;

	ATCommandStatus(int id, String description) {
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
	 * Returns the status with the given identifier (only the lower 4 bits
	 * count for the standard values).
	 *
	 * @param id Status identifier.
	 *
	 * @return The status, {@code UNKNOWN} if none matches.
	 */
	public static ATCommandStatus get(int id) {
		for (ATCommandStatus status : values())
			if (status.id == id)
				return status;
		for (ATCommandStatus status : values())
			if (status.id == (id & 0x0F))
				return status;
		return UNKNOWN;
	}

	@Override
	public String toString() {
		return description;
	}
}
