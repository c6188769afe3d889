package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.HexUtils;

import java.util.HashMap;

/**
 * OTA status codes, each a single byte from 0x00 to 0xC2. Values must stay unique, since get()
 * looks constants up by value.
 */
public enum XBee3ZigbeeOTAStatusEnum {
	SUCCESS(0, "Success"),
	ZCL_FAILURE(1, "ZCL failure"),
	NOT_AUTHORIZED(0x7E, "Server is not authorized to upgrade the client"),
	INVALID_FIRMWARE(0x80, "Attempting to upgrade to invalid firmware (Bad Image Type, Wrong Mfg ID, Wrong HW/SW compatibility)"),
	UNSUPPORTED_CMD_CLUSTER(0x81, "Such command is not supported on the device cluster"),
	UNSUPPORTED_CMD_GENERAL(0x82, "Such command is not a supported general command"),
	UNSUPPORTED_CMD_MFG_CLUSTER(0x83, "Such command is not a manufacturer cluster supported command"),
	UNSUPPORTED_CMD_MFG_GENERAL(0x84, "Such command is not a manufacturer general supported command"),
	INVALID_FIELD(0x85, "Invalid field"),
	UNSUPPORTED_ATTRIBUTE(0x86, "Unsupported attribute"),
	INVALID_VALUE(0x87, "Invalid value"),
	READ_ONLY_CMD(0x88, "Read only command"),
	INSUFFICIENT_SPACE(0x89, "Insufficient space"),
	DUPLICATE_EXISTS(0x8A, "Duplicate exists"),
	NOT_FOUND(0x8B, "Not found"),
	UNREPORTABLE_ATTRIBUTE(0x8C, "Unreportable attribute"),
	INVALID_DATA_TYPE(0x8D, "Invalid data type"),
	
	ABORT(0x95, "Client aborted upgrade"),
	INVALID_IMG(0x96, "Invalid OTA image"),
	NO_DATA_AVAILABLE(0x97, "Server does not have data block available yet"),
	NO_IMG_AVAILABLE(0x98, "No OTA upgrade image available for a particular client"),
	REQUIRE_MORE_IMG(0x99, "The client still requires more OTA upgrade image files in order to successfully upgrade"),
	
	HARDWARE_FAILURE(0xC0, "Hardware failure"),
	SOFTWARE_FAILURE(0xC1, "Software failure"),
	CALIBRATION_ERROR(0xC2, "Calibration error");
	
	/* Parameter integer value. */
	private int value;
	
	/* Parameter description. */
	private String description;
	
	/* Private lookup table. */
	private static HashMap<Integer, XBee3ZigbeeOTAStatusEnum> lookupTable = new HashMap<>();
	
	/* Populate lookup table. */
	static {
		// Runs after all constants exist. If two constants shared a value, the later one in
		// declaration order would replace the earlier in the table.
		for (XBee3ZigbeeOTAStatusEnum ota : values())
			lookupTable.put(ota.getValue(), ota);
	}
	
	/* Class constructor. */
	XBee3ZigbeeOTAStatusEnum(int value, String description) {
		this.value = value;
		this.description = description;
	}
	
	/**
	 * To get the integer value of the OTA status.
	 * 
	 * @return the integer value of the OTA status.
	 */
	public int getValue() {
		return value;
	}
	
	/**
	 * Returns the description of the OTA status.
	 * 
	 * @return The OTA status description.
	 * @see #toString()
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Retrieves the {@code XBee3ZigbeeOTAStatusEnum} for the given integer value.
	 * 
	 * @param value The OTA status value.
	 * @return The {@code XBee3ZigbeeOTAStatusEnum} related to the given integer value, {@code null} if not found.
	 */
	public static XBee3ZigbeeOTAStatusEnum get(int value) {
		// Returns null for any code not listed. The argument is not masked, so get(0xC0) finds
		// HARDWARE_FAILURE but get(-64), the sign-extended byte, finds nothing.
		return lookupTable.get(value);
	}
	
	@Override
	public String toString() {
		// The cast keeps only the low 8 bits, which is lossless here because every value fits in
		// one byte. The result is the hex byte, then ": ", then the description.
		return new StringBuilder(HexUtils.byteToHexString((byte)value)).append(": ").append(description).toString(); 
	}
}
