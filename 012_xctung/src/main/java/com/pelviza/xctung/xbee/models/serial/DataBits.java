package com.pelviza.xctung.xbee.models.serial;

import java.util.HashMap;

/**
 * Supported data bit counts. The value is the bit count itself, and toString returns its text form
 * for display.
 */
public enum DataBits {

	DATA_7(7, "7"),
	DATA_8(8, "8"),
	;

	private int value;
	private String description;
	
	private static HashMap<Integer, DataBits> lookupTable = new HashMap<Integer, DataBits>();

	static {
        for (DataBits db : values()) {
        	lookupTable.put(db.getValue(), db);
        }
	}
	
	
	private DataBits(int value, String description) {
		this.value = value;
		this.description = description;
	}
	
	/**
	 * Returns the value of the data bits.
	 * 
	 * @return The value of the data bits.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Returns the description of the data bits value.
	 * 
	 * @return The description of the data bits value.
	 */
	public String getDescription() {
		return description;
	}


	@Override
	public String toString() {
		return getDescription();
	}
}
