package com.pelviza.xctung.xbee.models.xbee3.firmware;

import com.pelviza.xbee.utils.HexUtils;

import java.util.HashMap;

/**
 * This class represents each of the different 
 * next image status errors that can occur when 
 * the remote firmware rejects the next image.
 */
public enum NextImageStatusEnumFw {
	
	/**
	 * These codes share numbers with other status enums in this package but carry different
	 * meanings. Each enum has its own lookup table, so use the enum that matches the rejected
	 * message. Codes must be unique here, because a repeated code overwrites the earlier table
	 * entry.
	 */
	OUT_OF_SEQUENCE(1,		"ZCL OTA Message Out of Sequence"),
	INCORRECT_FORMAT(128,	"Incorrect Query Next Image Response Format"),
	INVALID_FIRMWARE(133,	"Attempting to upgrade to invalid firmware"),
	FILE_TOO_BIG(137,		"Image size is too big"),
	SAME_FILE(138,			"Please ensure that the image you are attempting to upgrade has a different version than the current version");
	
	private int value;
	private String description;
	private static HashMap<Integer, NextImageStatusEnumFw> lookupTable = new HashMap<Integer, NextImageStatusEnumFw>();

	static {
		for (NextImageStatusEnumFw xbee3ImageBlockEnum : NextImageStatusEnumFw.values())
			lookupTable.put(xbee3ImageBlockEnum.getValue(), xbee3ImageBlockEnum);
	}
	
	NextImageStatusEnumFw(int value, String description){
		this.value = value;
		this.description = description;
	}
	
	/**
	 * @return The value associated with this message status sent by the remote firmawre.
	 */
	public int getValue() {
		return value;
	}
	
	/**
	 * @return The description associated with a rejected upgrade configuration 
	 * message sent by the remote firmawre.
	 */
	public String getDescription() {
		return description;
	}
	
    /**
     * @param i The code of the queried ota status.
     * 
     * @return The ota status associated with the given value. 
     */
	public static NextImageStatusEnumFw get(int i) {
		// Codes not listed here, for example 2, yield null.
		return lookupTable.get(i);
	};
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Only the low eight bits survive the cast, so 137 becomes the byte 0x89.
		sb.append(HexUtils.byteToHexString((byte)value));
		sb.append(": ");
		sb.append(description);
		return sb.toString();
	}
}
