package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.HexUtils;

import java.util.HashMap;

/**
 * Status codes for a Query Next Image exchange. Codes 0x01 and 0x80 have the same numbers as in
 * ImageBlockStatusEnum, but they are separate constants of another type.
 */
public enum NextImageStatusEnum {

	OUT_OF_SEQUENCE         (0x01, "ZCL OTA Message Out of Sequence"),
	INCORRECT_FORMAT        (0x80, "Incorrect Query Next Image Response Format"),
	INVALID_FIRMWARE        (0x85, "Attempting to upgrade to invalid firmware"),
	FILE_TOO_BIG            (0x89, "Image size is too big"),
	SAME_FILE               (0x8a, "Please ensure that the image you are attempting to upgrade has a different version than the current version");

	// Variables.
	private int value;
	private String description;

	// Lookup table.
	private final static HashMap<Integer, NextImageStatusEnum> lookupTable = new HashMap<>();

	// Initialize the lookup table by value.
	static {
		// Enum constants exist before this block runs, so the table holds every status. If two
		// constants shared a value, only the later one would be kept.
		for (NextImageStatusEnum sEnum : NextImageStatusEnum.values()) {
			lookupTable.put(sEnum.getValue(), sEnum);
		}
	}

	/**
	 * Class constructor. Instantiates a new {@code NextImageStatusEnum} element with the given parameters.
	 *
	 * @param value The numeric representation of the status.
	 * @param description The description of the status.
	 */
	NextImageStatusEnum(int value, String description) {
		this.value = value;
		this.description = description;
	}

	/**
	 * Returns the numeric representation of the status.
	 * 
	 * @return The numeric representation of the status.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Returns the description of the status.
	 * 
	 * @return The description of the status.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the {@code NextImageStatusEnum} element that contains the given value.
	 *
	 * @param value The numeric representation of the {@code NextImageStatusEnum} to get.
	 * @return The {@code NextImageStatusEnum} element that contains the given value
	 *         {@code null} if no status is associated to the given value.
	 *
	 * @see NextImageStatusEnum
	 */
	public static NextImageStatusEnum get(int value) {
		// Unknown values return null rather than throwing, so callers must check the result.
		return lookupTable.get(value);
	}

	/**
	 * Returns the {@code String} representation of the {@code NextImageStatusEnum}.
	 * <p>
	 * String is composed by the hexadecimal representation of the value and a short description of the status.
	 *
	 * @return The {@code String} representation of the {@code NextImageStatusEnum}.
	 */
	@Override
	public String toString() {
		// The value is cast to byte, so only its low 8 bits appear. All current values fit in one
		// byte.
		return HexUtils.byteToHexString((byte) value) + ": " + description;
	}

}
