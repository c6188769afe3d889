package com.pelviza.xbee.utils;

/**
 * Utility class to convert between byte arrays and numbers (big endian).
 */
public class ByteUtils {

	private ByteUtils() {
	}

	/**
	 * Converts the given byte array (big endian, up to 4 bytes) into an
	 * integer.
	 *
	 * @param value Byte array to convert.
	 *
	 * @return The integer.
	 */
	public static int byteArrayToInt(byte[] value) {
		int result = 0;
		for (byte b : value)
			result = (result << 8) | (b & 0xFF);
		return result;
	}

	/**
	 * Converts the given byte array (big endian, up to 2 bytes) into a short.
	 *
	 * @param value Byte array to convert.
	 *
	 * @return The short.
	 */
	public static short byteArrayToShort(byte[] value) {
		return (short) byteArrayToInt(value);
	}

	/**
	 * Converts the given byte into an unsigned integer.
	 *
	 * @param value Byte to convert.
	 *
	 * @return The integer (0-255).
	 */
	public static int byteToInt(byte value) {
		return value & 0xFF;
	}

	/**
	 * Converts the given integer into a 4 byte array (big endian).
	 *
	 * @param value Integer to convert.
	 *
	 * @return The byte array.
	 */
	public static byte[] intToByteArray(int value) {
		return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
	}

	/**
	 * Converts the given short into a 2 byte array (big endian).
	 *
	 * @param value Short to convert.
	 *
	 * @return The byte array.
	 */
	public static byte[] shortToByteArray(short value) {
		return new byte[] {(byte) (value >>> 8), (byte) value};
	}

	/**
	 * Returns whether the given bit of the given integer is set.
	 *
	 * @param containerInteger Integer to check.
	 * @param bitPosition Position of the bit (0 is the least significant).
	 *
	 * @return {@code true} if the bit is set.
	 */
	public static boolean isBitEnabled(int containerInteger, int bitPosition) {
		return ((containerInteger >> bitPosition) & 1) == 1;
	}

	/**
	 * Returns a copy of the given byte array in reverse order.
	 *
	 * @param value Byte array to swap.
	 *
	 * @return The swapped byte array.
	 */
	public static byte[] swapByteArray(byte[] value) {
		byte[] swapped = new byte[value.length];
		for (int i = 0; i < value.length; i++)
			swapped[i] = value[value.length - 1 - i];
		return swapped;
	}
}
