package com.pelviza.xbee.models;

import java.util.Arrays;

import com.pelviza.xbee.utils.HexUtils;

/**
 * 64-bit address of an XBee device (8 bytes, big endian).
 */
public class XBee64BitAddress {

	// Constants.
	private static final String BROADCAST = "000000000000FFFF";

	// Variables.
	private final byte[] address;

	/**
	 * Class constructor. Instantiates a new {@code XBee64BitAddress} from a
	 * hexadecimal string of up to 16 digits.
	 *
	 * @param address Hexadecimal address.
	 *
	 * @throws NumberFormatException if the string is not a valid address.
	 */
	public XBee64BitAddress(String address) {
		this(HexUtils.hexStringToByteArray(address.trim()));
	}

	/**
	 * Class constructor. Instantiates a new {@code XBee64BitAddress} from up to
	 * 8 bytes (shorter values are padded with leading zeros).
	 *
	 * @param address Address bytes.
	 *
	 * @throws NumberFormatException if the value is longer than 8 bytes.
	 */
	public XBee64BitAddress(byte[] address) {
		if (address.length > 8)
			throw new NumberFormatException("A 64-bit address has 8 bytes at most.");
		this.address = new byte[8];
		System.arraycopy(address, 0, this.address, 8 - address.length, address.length);
	}

	/**
	 * Returns the broadcast 64-bit address.
	 *
	 * @return The broadcast address.
	 */
	public static XBee64BitAddress BroadcastAddress() {
		return new XBee64BitAddress(BROADCAST);
	}

	/**
	 * Returns the address bytes.
	 *
	 * @return The 8 address bytes.
	 */
	public byte[] getValue() {
		return address.clone();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof XBee64BitAddress && Arrays.equals(address, ((XBee64BitAddress) obj).address);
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
