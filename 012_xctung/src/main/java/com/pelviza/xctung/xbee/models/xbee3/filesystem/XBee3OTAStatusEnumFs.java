/*
 * Holds the two filesystem OTA status codes 0x95 and 0x96 with their messages. They are indexed by
 * code in lookupTable, so get can map a received value back to its constant.
 */
package com.pelviza.xctung.xbee.models.xbee3.filesystem;

import com.pelviza.xbee.utils.HexUtils;

import java.util.HashMap;

public enum XBee3OTAStatusEnumFs {
	
	INVALID_IMAGE_INFORMATION(0x95, "Invalid Image Information (Mismatch in Image Type while performing a File System Upgrade OTA)"),
	INVALID_IMAGE(0x96, "Invalid Image");
	
	private int value;
	private String description;
	
	private static HashMap<Integer, XBee3OTAStatusEnumFs> lookupTable = new HashMap<>();
	
	static {
		for (XBee3OTAStatusEnumFs e : values())
			lookupTable.put(e.getValue(), e);
	}
	
	private XBee3OTAStatusEnumFs(int value, String description) {
		this.value = value;
		this.description = description;
	}
	
	public int getValue() {
		return value;
	}
	
	public String getDescription() {
		return description;
	}
	
	public static XBee3OTAStatusEnumFs get(int value) {
		// Returns null for any code other than 0x95 or 0x96, so an unmatched status comes back as
		// null.
		return lookupTable.get(value);
	}
	
	@Override
	public String toString() {
		return HexUtils.byteToHexString((byte) value) + ": " + description;
	}
}
