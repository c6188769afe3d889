package com.pelviza.xbee.models;

/**
 * Type-length-value option (as in CoAP frames).
 */
public class TLV {

	// Variables.
	private final int type;
	private final byte[] value;

	/**
	 * Class constructor. Instantiates a new {@code TLV}.
	 *
	 * @param type Option type.
	 * @param value Option value.
	 */
	public TLV(int type, byte[] value) {
		this.type = type;
		this.value = value;
	}

	/**
	 * Returns the option type.
	 *
	 * @return The type.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Returns the option value.
	 *
	 * @return The value.
	 */
	public byte[] getValue() {
		return value;
	}

	/**
	 * Returns the option as type byte, length byte and value.
	 *
	 * @return The option bytes.
	 */
	public byte[] toByteArray() {
		byte[] data = new byte[value.length + 2];
		data[0] = (byte) type;
		data[1] = (byte) value.length;
		System.arraycopy(value, 0, data, 2, value.length);
		return data;
	}
}
