package com.pelviza.xbee.models;

/**
 * Operating mode of a device (the value of its {@code AP} setting).
 */
public enum XBeeMode {

	AT(0, "AT", "Transparent mode"),
	API(1, "API", "API mode"),
	API_ESCAPE(2, "API escaped", "API mode with escaped characters"),
	BYPASS(5, "Bypass", "Bypass mode"),
	DEFAULT(-1, "Default", "Unknown mode");

	// Variables.
	private final int id;
	private final String name;
	private final String description;

	XBeeMode(int id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	/**
	 * Returns the mode identifier (the {@code AP} value).
	 *
	 * @return The identifier.
	 */
	public int getID() {
		return id;
	}

	/**
	 * Returns the mode name.
	 *
	 * @return The name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the mode description.
	 *
	 * @return The description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns whether this is one of the API modes.
	 *
	 * @return {@code true} for API and API escaped.
	 */
	public boolean isApi() {
		return this == API || this == API_ESCAPE;
	}

	/**
	 * Returns the mode with the given identifier.
	 *
	 * @param id Mode identifier ({@code AP} value).
	 *
	 * @return The mode, {@code null} if none matches.
	 */
	public static XBeeMode getById(int id) {
		for (XBeeMode mode : values())
			if (mode.id == id)
				return mode;
		return null;
	}
}
