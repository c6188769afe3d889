package com.pelviza.xctung.xbee.models.xbee3.firmware;

import com.pelviza.xbee.utils.HexUtils;

import java.util.HashMap;

/**
 * This class represents each of the different 
 * OTA status errors that can occur during the OTA 
 * firmware update.
 */
public enum XBee3OTAStatusEnum {
	
	/**
	 * Code 128 means Malformed Command here but an invalid-firmware error in
	 * XBee3ZigbeeOTAStatusEnum, so the enum used must match the source of the status.
	 */
	SUCCESS(0, 				"Success"),
	ERASE_FAILED(5, 		"Storage Erase Failed"),
	NOT_AUTHORIZED(126, 	"Not Authorized"),
	MALFORMED_CMD(128, 		"Malformed Command"),
	UNSUPPORTED_CMD(129, 	"Unsupported Cluster Command"),
	CONTACT_SUPPORT(135,	"Contact Tech Support"),
	TIMED_OUT(148, 			"Client Timed Out"),		// Receiver side timed out before finishing the firmware file transfer.
	ABORT(149,				"Client Aborted Upgrade"), 
	INVALID_IMG(150, 		"Invalid OTA Image"),
	WAIT_FOR_DATA(151, 		"Wait For Data"),
	NO_IMG_AVAILABLE(152, 	"No Image Available"),
	REQUIRE_MORE_IMG(153, 	"Require More Image");

	
	private int value;
	private String description;
	private static HashMap<Integer, XBee3OTAStatusEnum> lookupTable = new HashMap<Integer, XBee3OTAStatusEnum>();

	static {
		// Codes must stay unique: put replaces the earlier constant for a repeated code, and that
		// constant can then no longer be reached through get.
		for (XBee3OTAStatusEnum xbee3OTAEnum : XBee3OTAStatusEnum.values())
			lookupTable.put(xbee3OTAEnum.getValue(), xbee3OTAEnum);
	}
	
	XBee3OTAStatusEnum(int value, String description){
		this.value = value;
		this.description = description;
	}
	
	/**
	 * @return The value associated with this OTA status.
	 */
	public int getValue() {
		return value;
	}
	
	/**
	 * @return The description associated with this OTA status.
	 */
	public String getDescription() {
		return description;
	}
	
    /**
     * @param i The code of the queried ota status.
     * 
     * @return The ota status associated with the given value. 
     */
	public static XBee3OTAStatusEnum get(int i) {
		// Returns null for codes not listed, such as 1 or 192.
		return lookupTable.get(i);
	};
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// 148 is passed as the byte 0x94.
		sb.append(HexUtils.byteToHexString((byte)value));
		sb.append(": ");
		sb.append(description);
		return sb.toString();
	}
}
