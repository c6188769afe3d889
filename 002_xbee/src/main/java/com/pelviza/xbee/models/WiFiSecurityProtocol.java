package com.pelviza.xbee.models;

/**
 * Security of a Wi-Fi access point.
 */
public enum WiFiSecurityProtocol {

	OPEN(0, "No security"),
	WPA(1, "WPA (TKIP)"),
	WPA2(2, "WPA2 (AES)"),
	WEP(3, "WEP");

	// Variables.
	private final int id;
	private final String description;

	WiFiSecurityProtocol(int id, String description) {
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
	public static WiFiSecurityProtocol get(int id) {
		for (WiFiSecurityProtocol value : values())
			if (value.id == id)
				return value;
		return null;
	}
}
