package com.pelviza.xbee.models;

/**
 * Hardware version of a device (value of the {@code HV} setting, most
 * significant byte). Unknown values are kept too.
 */
public class HardwareVersion {

	// Variables.
	private final int value;
	private final String description;

	private HardwareVersion(int value, String description) {
		this.value = value;
		this.description = description;
	}

	/**
	 * Returns the hardware version with the given value.
	 *
	 * @param value Hardware version value.
	 *
	 * @return The hardware version.
	 */
	public static HardwareVersion get(int value) {
		HardwareVersionEnum known = HardwareVersionEnum.get(value);
		return new HardwareVersion(value, known != null ? known.getDescription() : "Unknown");
	}

	/**
	 * Returns the hardware version with the given value.
	 *
	 * @param value Hardware version value.
	 *
	 * @return The hardware version.
	 */
	public static HardwareVersion get(byte value) {
		return get(value & 0xFF);
	}

	/**
	 * Returns the hardware version value.
	 *
	 * @return The value.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Returns the hardware version description.
	 *
	 * @return The description.
	 */
	public String getDescription() {
		return description;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof HardwareVersion && ((HardwareVersion) obj).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return String.format("0x%02X - %s", value, description);
	}
}
