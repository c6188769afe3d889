/*
 * Follows the same pattern for next-image statuses: each constant pairs a status code with a
 * message, the static block fills lookupTable from values(), and get resolves a received code.
 */
package com.pelviza.xctung.xbee.models.xbee3.filesystem;

import com.pelviza.xbee.utils.HexUtils;

import java.util.HashMap;

public enum NextImageStatusEnumFs {
	
	WRONG_FW_VERSION(0x85, "Filesystem Image generated using the wrong Firmware version. Please update the Firmware to match the source node");
	
	private int value;
	private String description;
	
	private static HashMap<Integer, NextImageStatusEnumFs> lookupTable = new HashMap<>();
	
	static {
		for (NextImageStatusEnumFs e : values())
			lookupTable.put(e.getValue(), e);
	}
	
	private NextImageStatusEnumFs(int value, String description) {
		this.value = value;
		this.description = description;
	}
	
	public int getValue() {
		return value;
	}
	
	public String getDescription() {
		return description;
	}
	
	public static NextImageStatusEnumFs get(int value) {
		return lookupTable.get(value);
	}
	
	@Override
	public String toString() {
		// The cast keeps only the low eight bits of value before they are formatted ahead of the
		// description.
		return HexUtils.byteToHexString((byte) value) + ": " + description;
	}
}
