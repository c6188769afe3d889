package com.pelviza.xctung.xbee.models.xbee3.firmware;

import com.pelviza.xbee.utils.HexUtils;

import java.util.HashMap;

/**
 * This class represents each of the different 
 * Image block status errors that can occur in the remote firmware
 * ImageBlockRsp message.
 */
public enum ImageBlockStatusEnumFw {
	
	/**
	 * Codes are the status bytes read from an ImageBlockRsp. Each must be unique within this enum,
	 * because the lookup table keeps only the last constant put for a given code.
	 */
	OUT_OF_SEQUENCE(1,		"ZCL OTA Message Out of Sequence"),
	INCORRECT_FORMAT(128,	"Incorrect Image Block Response Format"),
	FILE_MISMATCH(135,		"Upgrade File Mismatch");
	
	private int value;
	private String description;
	private static HashMap<Integer, ImageBlockStatusEnumFw> lookupTable = new HashMap<Integer, ImageBlockStatusEnumFw>();

	static {
		for (ImageBlockStatusEnumFw xbee3ImageBlockEnum : ImageBlockStatusEnumFw.values())
			lookupTable.put(xbee3ImageBlockEnum.getValue(), xbee3ImageBlockEnum);
	}
	
	ImageBlockStatusEnumFw(int value, String description){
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
	public static ImageBlockStatusEnumFw get(int i) {
		// Returns null for any code not listed here, so callers must handle an unknown status.
		return lookupTable.get(i);
	};
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The cast keeps only the low eight bits, so code 135 is passed as the byte 0x87.
		sb.append(HexUtils.byteToHexString((byte)value));
		sb.append(": ");
		sb.append(description);
		return sb.toString();
	}
}
