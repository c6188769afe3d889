package com.pelviza.xbee.models;

/**
 * Association status of a cellular device (value of its {@code AI} setting).
 */
public enum CellularAssociationIndication {

	SUCCESSFULLY_CONNECTED(0, "Connected to the Internet"),
	REGISTERING(34, "Registering to cellular network"),
	CONNECTING(35, "Connecting to the Internet"),
	MISSING_CORRUPT(36, "Cellular component is missing, corrupt, or otherwise in error"),
	DENIED(37, "Cellular network registration denied"),
	AIRPLANE_MODE(42, "Airplane mode"),
	DIRECT_USB_MODE(43, "USB Direct active"),
	PSM_LOW_POWER(44, "Cellular component is in PSM"),
	BYPASS_MODE(47, "Bypass mode active"),
	INITIALIZING(255, "Initializing");

	// Variables.
	private final int id;
	private final String description;

	CellularAssociationIndication(int id, String description) {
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
	public static CellularAssociationIndication get(int id) {
		for (CellularAssociationIndication value : values())
			if (value.id == id)
				return value;
		return null;
	}
}
