package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.HexUtils;

import java.util.HashMap;

public enum XBee3OTAStatusEnum {
	SUCCESS(0x00, "Success"),
	ERASE_FAILED(0x05, "Storage Erase Failed"),
	NOT_AUTHORIZED(0x7E, "Not Authorized"),
	MALFORMED_CMD(0x80, "Malformed Command"),
	UNSUPPORTED_CMD(0x81, "Unsupported Cluster Command"),
	CONTACT_SUPPORT(0x87, "Contact Tech Support"),
	TIMED_OUT(0x94, "Client Timed Out"),
	ABORT(0x95, "Client Aborted Upgrade"),
	INVALID_IMG(0x96, "Invalid OTA Image"),
	WAIT_FOR_DATA(0x97, "Wait For Data"),
	NO_IMG_AVAILABLE(0x98, "No Image Available"),
	REQUIRE_MORE_IMG(0x99, "Require More Image");
	
	private int value;
	private String description;
	
	/**
	 * Built once from values(), so every constant can be looked up by its numeric status.
	 */
	private static HashMap<Integer, XBee3OTAStatusEnum> lookupTable = new HashMap<Integer, XBee3OTAStatusEnum>();
	
	static {
		for(XBee3OTAStatusEnum status :values()) {
			lookupTable.put(status.getValue(), status);
		}
	}
	
	/**
	 * Class constructor. Instantiates a new {@code XBee3OTAStatusEnum} with the
	 * given parameters.
	 * 
	 * @param value Value of the enum field.
	 * @param description A description for the current status/value.
	 */
	private XBee3OTAStatusEnum(int value, String description) {
		this.value = value;
		this.description = description;
	}
	
	/**
	 * Returns the {@code XBee3OTAStatusEnum} value.
	 * 
	 * @return The status value.
	 */
	public int getValue() {
		return value;
	}
	
	/**
	 * Returns the {@code XBee3OTAStatusEnum} description.
	 * 
	 * @return The status description.
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * Returns the {@code XBee3OTAStatusEnum} for the given value.
	 * 
	 * @param value The value to get the status.
	 * 
	 * @return The {@code XBee3OTAStatusEnum} associated to the given value, 
	 *             {@code null} if there is not a  {@code XBee3OTAStatusEnum} for that value.
	 */
	public static XBee3OTAStatusEnum get(int value) {
		// Returns null for any value without a constant, for example 0x01.
		return lookupTable.get(value);
	}
	
	@Override
	public String toString() {
		// The value is shown as a hex byte before the description, for example "97: Wait For
		// Data".
		return HexUtils.byteToHexString((byte)this.value) + ": " + description;
	}
}
