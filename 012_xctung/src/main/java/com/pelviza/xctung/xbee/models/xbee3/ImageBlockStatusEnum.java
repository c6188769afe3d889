package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.HexUtils;

import java.util.HashMap;

/**
 * Status codes for an image block exchange, looked up by their numeric value.
 */
public enum ImageBlockStatusEnum {

	OUT_OF_SEQUENCE         (0x01, "ZCL OTA Message Out of Sequence"),
	INCORRECT_FORMAT        (0x80, "Incorrect Image Block Response Format"),
	FILE_MISMATCH           (0x87, "Upgrade File Mismatch");

	// Variables.
	private int value;
	private String description;

	// Lookup table.
	private final static HashMap<Integer, ImageBlockStatusEnum> lookupTable = new HashMap<>();

	// Initialize the lookup table by value.
	static {
		// Enum constants are created before this static block runs, so values() is complete here.
		// If two constants shared a value, only the later one would stay in the table.
		for (ImageBlockStatusEnum sEnum : ImageBlockStatusEnum.values()) {
			lookupTable.put(sEnum.getValue(), sEnum);
		}
	}

	/**
	 * Class constructor. Instantiates a new {@code ImageBlockStatusEnum} element with the given parameters.
	 *
	 * @param value The numeric representation of the status.
	 * @param description The description of the status.
	 */
	ImageBlockStatusEnum(int value, String description) {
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
	 * Returns the {@code ImageBlockStatusEnum} element that contains the given value.
	 *
	 * @param value The numeric representation of the {@code ImageBlockStatusEnum} to get.
	 * @return The {@code ImageBlockStatusEnum} element that contains the given value
	 *         {@code null} if no status is associated to the given value.
	 *
	 * @see ImageBlockStatusEnum
	 */
	public static ImageBlockStatusEnum get(int value) {
		// Unknown values return null rather than throwing, so callers must check the result.
		return lookupTable.get(value);
	}

	/**
	 * Returns the {@code String} representation of the {@code ImageBlockStatusEnum}.
	 * <p>
	 * String is composed by the hexadecimal representation of the value and a short description of the status.
	 *
	 * @return The {@code String} representation of the {@code ImageBlockStatusEnum}.
	 */
	@Override
	public String toString() {
		// The value is cast to byte, so only its low 8 bits are shown. Every current value fits in
		// one byte.
		return HexUtils.byteToHexString((byte) value) + ": " + description;
	}

}
