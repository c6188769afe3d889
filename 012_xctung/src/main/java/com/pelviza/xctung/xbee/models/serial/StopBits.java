package com.pelviza.xctung.xbee.models.serial;

import java.util.HashMap;

public enum StopBits {

	SB_1(1, "1"),
	SB_2(2, "2"),
	/**
	 * The value 3 is a code, not a count, because 1.5 stop bits cannot be an int. Only the
	 * description carries "1.5".
	 */
	SB_1_5(3, "1.5"),
	;

	private int value;
	private String description;
	
	private static HashMap<Integer, StopBits> lookupTable = new HashMap<Integer, StopBits>();

	static {
        for (StopBits sb : values()) {
        	lookupTable.put(sb.getValue(), sb);
        }
	}
	
	
	private StopBits(int value, String description) {
		this.value = value;
		this.description = description;
	}
	
	/**
	 * Returns the value of the number of stop bits.
	 * 
	 * @return The value of the number of stop bits.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Returns the description of the number of stop bits value.
	 * 
	 * @return The description of the number of stop bits value.
	 */
	public String getDescription() {
		return description;
	}


	@Override
	public String toString() {
		return getDescription();
	}
}
