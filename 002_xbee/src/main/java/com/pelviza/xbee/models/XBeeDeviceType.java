package com.pelviza.xbee.models;

/**
 * Role of a device in its network.
 */
public enum XBeeDeviceType {

	COORDINATOR(0, "Coordinator"),
	ROUTER(1, "Router"),
	END_DEVICE(2, "End device"),
	UNKNOWN(-1, "Unknown");

	// Variables.
	private final int id;
	private final String name;

	XBeeDeviceType(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Returns the role identifier (as in the node discovery answer).
	 *
	 * @return The identifier.
	 */
	public int getID() {
		return id;
	}

	/**
	 * Returns the role name.
	 *
	 * @return The name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the role with the given identifier.
	 *
	 * @param id Role identifier.
	 *
	 * @return The role, {@code UNKNOWN} if none matches.
	 */
	public static XBeeDeviceType get(int id) {
		for (XBeeDeviceType type : values())
			if (type.id == id)
				return type;
		return UNKNOWN;
	}

	@Override
	public String toString() {
		return name;
	}
}
