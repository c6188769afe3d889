package com.pelviza.xbee.models;

/**
 * Region a device or a firmware is locked to. Numbered regions come from the
 * region lock setting of the device or from the firmware.
 */
public enum XBeeRegion {

	ALL(0, "All regions"),
	SKIP(-2, "Skip region check"),
	UNKNOWN(-1, "Unknown"),
	WS_UNKNOWN(0x100, "Wi-SUN unknown domain"),
	WS_USA(0x101, "Wi-SUN North America"),
	WS_EUROPE(0x102, "Wi-SUN Europe"),
	WS_INDIA(0x103, "Wi-SUN India");

	// Variables.
	private final int id;
	private final String description;

	XBeeRegion(int id, String description) {
		this.id = id;
		this.description = description;
	}

	/**
	 * Returns the region identifier.
	 *
	 * @return The identifier.
	 */
	public int getID() {
		return id;
	}

	/**
	 * Returns the region description.
	 *
	 * @return The description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns whether a device of this region accepts a firmware of any
	 * region (it is not locked, or its lock is not known).
	 *
	 * @return {@code true} if any region is allowed.
	 */
	public boolean allowsAny() {
		return this == ALL || this == UNKNOWN;
	}

	/**
	 * Returns the region with the given identifier.
	 *
	 * @param id Region identifier.
	 *
	 * @return The region, {@code UNKNOWN} if none matches.
	 */
	public static XBeeRegion get(int id) {
		for (XBeeRegion region : values())
			if (region.id == id)
				return region;
		return UNKNOWN;
	}

	@Override
	public String toString() {
		return description;
	}
}
