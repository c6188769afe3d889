/*
 * Maps the filesystem image-notify status code 0x85 to a readable message. The static block fills
 * lookupTable from values() once, at class load, so get can find a constant by its numeric code.
 */
package com.pelviza.xctung.xbee.models.xbee3.filesystem;

import com.pelviza.xbee.utils.HexUtils;

import java.util.HashMap;

public enum ImageNotifyStatusEnumFs {
	
	WRONG_FW_VERSION(0x85, "Filesystem Image generated using the wrong Firmware version. Please update the Firmware to match the source node");
	
	private int value;
	private String description;
	
	private static HashMap<Integer, ImageNotifyStatusEnumFs> lookupTable = new HashMap<>();
	
	static {
		for (ImageNotifyStatusEnumFs e : values())
			lookupTable.put(e.getValue(), e);
	}
	
	private ImageNotifyStatusEnumFs(int value, String description) {
		this.value = value;
		this.description = description;
	}
	
	public int getValue() {
		return value;
	}
	
	public String getDescription() {
		return description;
	}
	
	public static ImageNotifyStatusEnumFs get(int value) {
		// Returns null for any code that has no constant, for example 0x00.
		return lookupTable.get(value);
	}
	
	@Override
	public String toString() {
		return HexUtils.byteToHexString((byte) value) + ": " + description;
	}
}
