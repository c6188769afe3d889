package com.pelviza.xctung.ui.consoles.models;

import java.util.HashMap;

/**
 * XBee line endings on transparent mode and bypass command.
 * 
 */
public enum LineEnding {

	// Line endings available: CR + LF, CR and LF.
	CRLF	(0x00, "CR/LF", "\r\n", "0D 0A"), //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Each ID must be unique. byId keys on the ID, so a repeated ID would replace the earlier
	 * constant in the map.
	 */
	CR		(0x01, "CR", "\r", "0D"), //$NON-NLS-1$ //$NON-NLS-2$
	LF		(0x02, "LF", "\n", "0A"); //$NON-NLS-1$ //$NON-NLS-2$
	
	/**
	 * An id associated with the line ending 
	 */
	private int id;
	
	/**
	 * The name associated with the line ending
	 */
	private String displayName;
	
	/**
	 * The actual value associated with te line ending.
	 */
	private String value;
	
	/**
	 * The hexadecimal representation of the value.
	 */
	private String hexString;
	
	/**
	 * The list of registered line ending entries. 
	 */
	private static HashMap byId = new HashMap();
	
	/**
	 * List initialization
	 */
	static {
		// Enum constants are built before this block runs, so values() is complete here.
		for (LineEnding ending : values()) {
			// The int ID is boxed to an Integer key. get(int) boxes the same way, so lookups
			// match.
			byId.put(ending.getID(), ending);
		}
	}

	/**
	 * Class constructor.
	 * 
	 * @param id
	 *          An id associated with the line ending.
	 * @param displayName
	 *          The name associated with the line ending
	 * @param value
	 *          The value.
	 * @param hexString
	 * 			The hex string representation of the value.
	 * 
	 */
	LineEnding(int id, String displayName, String value, String hexString) {
		this.id = id;
		this.displayName = displayName;
		this.value = value;
		this.hexString = hexString;
	}

	/**
	 * Returns the ID associated with this line ending.
	 * 
	 * @return The ID of the line ending.
	 */
	public final int getID() {
		return id;
	}
	
	/**
	 * Returns the name associated with this line ending.
	 * 
	 * @return The name of the line ending.
	 */
	public final String getName() {
		return displayName;
	}
	
	/**
	 * Returns the value associated with this line ending.
	 * 
	 * @return The value of the line ending.
	 */
	public final String getValue() {
		return value;
	}
	
	/**
	 * Returns the value associated with this line ending
	 * in the string hexadecimal form. 
	 * 
	 * @return The hex string representation of the line ending value.
	 */
	public final String getHexString() {
		return hexString;
	}
	
	/**
	 * Returns the the line ending specified by the given ID.
	 * 
	 * @param id the ID of the desired line ending.
	 * @return The line ending associated with the given ID.
	 */
	public static LineEnding get(int id) {
		// Returns null for an ID with no constant, for example 3.
		return (LineEnding) byId.get(id);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		// This returns the raw characters, for example "\r" for CR, not the display name. Use
		// getName for labels.
		return value;
	}
}
