package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.HexUtils;

import java.util.HashMap;

/**
 * This enum implements the status of the OTA firmware
 * update command when finished.
 * <p>The status can be:</p>
 * <ul>
 * <li> WRONG FILE</li>
 * </ul>
 *
 */
public enum UpgradeEndStatusEnum {

	// Public variables.
	WRONG_FILE(0x87, "Wrong Upgrade File");

	// Private variables.
	private int value;
	private String description;

	// Attribute for searching an entry by its value.
	private static HashMap<Integer, UpgradeEndStatusEnum> lookupTable = new HashMap<Integer, UpgradeEndStatusEnum>();

	static {
		// Associate every value with an UpgradeEndStatusEnum entry.
		for (UpgradeEndStatusEnum status : values()) {
			// If two entries ever shared a value, the later one would replace the earlier in this
			// table.
			lookupTable.put(status.getValue(), status);
		}
	}

	/**
	 * Enum class constructor.
	 *
	 * @param value Status value.
	 * @param description Status description.
	 */
	private UpgradeEndStatusEnum(int value, String description) {
		this.value = value;
		this.description = description;
	}

	/**
	 * Returns the value of this OTA firmware update status.
	 *
	 * @return The status value.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Returns the description of this OTA firmware update status.
	 *
	 * @return Description of the status.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the {@code UpgradeEndStatusEnum} associated with the provided value.
	 *
	 * @param value The value to get its enum.
	 *
	 * @return The {@code UpgradeEndStatusEnum} associated with the provided value.
	 */
	public static UpgradeEndStatusEnum get(int value) {
		// Returns null for any value with no entry, such as 0x00.
		return lookupTable.get(value);
	}

	@Override
	public String toString() {
		// The cast keeps only the low 8 bits of value, so WRONG_FILE prints its 0x87 as one byte.
		return new StringBuilder()
				.append(HexUtils.byteToHexString((byte) value))
				.append(": ")
				.append(this.description).toString();
	}
}
