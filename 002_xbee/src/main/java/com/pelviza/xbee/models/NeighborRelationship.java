package com.pelviza.xbee.models;

/**
 * Relationship of a neighbor to the device that reports it.
 */
public enum NeighborRelationship {

	PARENT(0, "Parent"),
	CHILD(1, "Child"),
	SIBLING(2, "Sibling"),
	UNDETERMINED(3, "Undetermined"),
	PREVIOUS_CHILD(4, "Previous child"),
	UNKNOWN(-1, "Unknown");

	// Variables.
	private final int id;
	private final String description;

	NeighborRelationship(int id, String description) {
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
	public static NeighborRelationship get(int id) {
		for (NeighborRelationship value : values())
			if (value.id == id)
				return value;
		return UNKNOWN;
	}
}
