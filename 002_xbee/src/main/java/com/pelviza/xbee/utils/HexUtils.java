package com.pelviza.xbee.utils;

/**
 * Utility class to convert between byte arrays, integers and hexadecimal
 * strings.
 */
public class HexUtils {

	// Constants.
	private static final String HEXES = "0123456789ABCDEF";

	private HexUtils() {
	}

	/**
	 * Converts the given byte array into an upper case hexadecimal string
	 * without separators.
	 *
	 * @param value Byte array to convert.
	 *
	 * @return The hexadecimal string.
	 */
	public static String byteArrayToHexString(byte[] value) {
		if (value == null)
			return "";
		StringBuilder hex = new StringBuilder(2 * value.length);
		for (byte b : value)
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt(b & 0x0F));
		return hex.toString();
	}

	/**
	 * Converts the given byte into a two digit hexadecimal string.
	 *
	 * @param value Byte to convert.
	 *
	 * @return The hexadecimal string.
	 */
	public static String byteToHexString(byte value) {
		return byteArrayToHexString(new byte[] {value});
	}

	/**
	 * Converts the given hexadecimal string into a byte array. An odd number
	 * of digits is padded with a leading zero; spaces and a {@code 0x} prefix
	 * are ignored.
	 *
	 * @param value Hexadecimal string to convert.
	 *
	 * @return The byte array.
	 *
	 * @throws NumberFormatException if the string is not hexadecimal.
	 */
	public static byte[] hexStringToByteArray(String value) {
		String hex = value.replace(" ", "");
		if (hex.startsWith("0x") || hex.startsWith("0X"))
			hex = hex.substring(2);
		if (hex.length() % 2 != 0)
			hex = "0" + hex;
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0)
				throw new NumberFormatException("Not an hexadecimal string: " + value);
			data[i] = (byte) ((high << 4) + low);
		}
		return data;
	}

	/**
	 * Converts the given integer into a hexadecimal string of at least the
	 * given number of bytes.
	 *
	 * @param value Integer to convert.
	 * @param minBytes Minimum number of bytes of the result.
	 *
	 * @return The hexadecimal string.
	 */
	public static String integerToHexString(int value, int minBytes) {
		String hex = Integer.toHexString(value).toUpperCase();
		while (hex.length() < 2 * minBytes || hex.length() % 2 != 0)
			hex = "0" + hex;
		return hex;
	}

	/**
	 * Returns whether the given string is a non empty hexadecimal string.
	 *
	 * @param value String to check.
	 *
	 * @return {@code true} if it only contains hexadecimal digits, after an
	 *         optional {@code 0x} prefix.
	 */
	public static boolean isHexString(String value) {
		return value != null && value.matches("(0[xX])?[0-9a-fA-F]+");
	}

	/**
	 * Returns the given hexadecimal string with its bytes separated by
	 * spaces.
	 *
	 * @param value Hexadecimal string.
	 *
	 * @return The pretty hexadecimal string.
	 */
	public static String prettyHexString(String value) {
		String hex = value.replace(" ", "");
		StringBuilder pretty = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 2) {
			if (i > 0)
				pretty.append(' ');
			pretty.append(hex, i, Math.min(i + 2, hex.length()));
		}
		return pretty.toString();
	}
}
