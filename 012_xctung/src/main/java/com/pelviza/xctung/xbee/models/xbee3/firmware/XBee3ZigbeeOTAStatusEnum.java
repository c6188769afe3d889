/*
 * Maps the numeric status codes of a Zigbee OTA firmware upgrade to constants with readable
 * descriptions. A static table, filled once at class load, lets get turn a raw code back into its
 * constant, and toString prints the code in hex followed by its description.
 */
package com.pelviza.xctung.xbee.models.xbee3.firmware;

import com.pelviza.xbee.utils.HexUtils;

import java.util.HashMap;

/**
 * This class represents each of the different 
 * Zigbee OTA status errors that can occur during the OTA
 * firmware update.
 */
public enum XBee3ZigbeeOTAStatusEnum {
	
	SUCCESS(0, 						"Success"),
	ZCL_FAILURE(1, 					"ZCL failure"),
	NOT_AUTHORIZED(126, 			"Server is not authorized to upgrade the client"),
	INVALID_FIRMWARE(128, 			"Attempting to upgrade to invalid firmware (Bad Image Type, Wrong Mfg ID, Wrong HW/SW compatibility)"),
	UNSUPPORTED_CMD_CLUSTER(129, 	"Such command is not supported on the device cluster"),
	UNSUPPORTED_CMD_GENERAL(130, 	"Such command is not a supported general command"),
	UNSUPPORTED_CMD_MFG_CLUSTER(131,"Such command is not a manufacturer cluster supported command"),
	UNSUPPORTED_CMD_MFG_GENERAL(132,"Such command is not a manufacturer general supported command"),
	INVALID_FIELD(133, 				"Invalid field"),
	UNSUPPORTED_ATTRIBUTE(134, 		"Unsupported attribute"),
	INVALID_VALUE(135, 				"Invalid value"),
	READ_ONLY_CMD(136, 				"Read only command"),
	INSUFFICIENT_SPACE(137, 		"Insufficient space"),
	DUPLICATE_EXISTS(138, 			"Duplicate exists"),
	NOT_FOUND(139, 					"Not found"),
	UNREPORTABLE_ATTRIBUTE(140, 	"Unreportable attribute"),
	INVALID_DATA_TYPE(141, 			"Invalid data type"),
	ABORT(149,						"Client aborted upgrade"), 
	INVALID_IMG(150, 				"Invalid OTA image"),
	NO_DATA_AVAILABLE(151, 			"Server does not have data block available yet"),
	NO_IMG_AVAILABLE(152, 			"No OTA upgrade image available for a particular client"),
	REQUIRE_MORE_IMG(153, 			"The client still requires more OTA upgrade image files in order to successfully upgrade"),
	HARDWARE_FAILURE(192,			"Hardware failure"),
	SOFTWARE_FAILURE(193, 			"Software failure"),
	/**
	 * Codes must stay distinct. A repeated code would make the later constant replace the earlier
	 * one in the lookup table, so get could never return the earlier one.
	 */
	CALIBRATION_ERROR(194, 			"Calibration error");

	
	private int value;
	private String description;
	private static HashMap<Integer, XBee3ZigbeeOTAStatusEnum> lookupTable = new HashMap<Integer, XBee3ZigbeeOTAStatusEnum>();

	static {
		// Runs after all constants exist, so each code is mapped to its constant exactly once.
		for (XBee3ZigbeeOTAStatusEnum xbee3ZigbeeOTAEnum : XBee3ZigbeeOTAStatusEnum.values())
			lookupTable.put(xbee3ZigbeeOTAEnum.getValue(), xbee3ZigbeeOTAEnum);
	}
	
	XBee3ZigbeeOTAStatusEnum(int value, String description){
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
	public static XBee3ZigbeeOTAStatusEnum get(int i) {
		// Any code with no constant, for example 2 or 300, gives null, so callers must check for
		// null before using the result.
		return lookupTable.get(i);
	};
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The cast keeps only the low 8 bits. This is enough because every code here is at most
		// 194. For example, 150 becomes byte -106, whose bits are 0x96.
		sb.append(HexUtils.byteToHexString((byte)value));
		sb.append(": ");
		sb.append(description);
		return sb.toString();
	}
}
