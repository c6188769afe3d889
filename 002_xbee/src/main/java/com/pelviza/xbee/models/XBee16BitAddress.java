package com.pelviza.xbee.models;

import java.util.Arrays;

import com.pelviza.xbee.utils.HexUtils;

/**
 * 16-bit address of an XBee device (2 bytes, big endian).
 */
public class XBee16BitAddress {

	// Constants.
	private static final String BROADCAST = "FFFE";

	// Variables.
	private final byte[] address;

	/**
	 * Class constructor. Instantiates a new {@code XBee16BitAddress} from a
	 * hexadecimal string of up to 4 digits.
	 *
	 * @param address Hexadecimal address.
	 *
	 * @throws NumberFormatException if the string is not a valid address.
	 */
	public XBee16BitAddress(String address) {
		this(HexUtils.hexStringToByteArray(address.trim()));
	}

	/**
	 * Class constructor. Instantiates a new {@code XBee16BitAddress} from up to
	 * 2 bytes (shorter values are padded with leading zeros).
	 *
	 * @param address Address bytes.
	 *
	 * @throws NumberFormatException if the value is longer than 2 bytes.
	 */
	public XBee16BitAddress(byte[] address) {
		if (address.length > 2)
			throw new NumberFormatException("A 16-bit address has 2 bytes at most.");
		this.address = new byte[2];
		System.arraycopy(address, 0, this.address, 2 - address.length, address.length);
	}

	/**
	 * Returns the broadcast (unknown) 16-bit address, {@code FFFE}.
	 *
	 * @return The broadcast address.
	 */
	public static XBee16BitAddress BroadcastAddress() {
		return new XBee16BitAddress(BROADCAST);
	}

	/**
	 * Returns the address bytes.
	 *
	 * @return The 2 address bytes.
	 */
	public byte[] getValue() {
		return address.clone();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof XBee16BitAddress && Arrays.equals(address, ((XBee16BitAddress) obj).address);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(address);
	}

	@Override
	public String toString() {
		return HexUtils.byteArrayToHexString(address);
	}
}
