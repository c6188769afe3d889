package com.pelviza.xctung.firmware.utils;

import java.math.BigInteger;
import java.util.regex.Pattern;

/**
 * This class is used to parse input values into objects and vice versa.
 *
 */
public class ParsingUtils {

	/* Hex digits. */
	private static final String HEXES = "0123456789ABCDEF";
	/**
	 * Uppercase, so callers uppercase their input before comparing.
	 */
	public static final String HEXADECIMAL_PREFIX = "0X";
	/**
	 * The prefix is optional, and surrounding whitespace is not allowed.
	 */
	private static final String HEXADECIMAL_PATTERN = "(0[xX])?[0-9a-fA-F]+";
	
	/* File Extensions. */
	public static final String MXI_EXTENSION = ".mxi"; //$NON-NLS-N$
	public static final String PRO_EXTENSION = ".pro"; //$NON-NLS-N$
	public static final String XML_EXTENSION = ".xml"; //$NON-NLS-N$
	public static final String XPRO_EXTENSION = ".xpro"; //$NON-NLS-N$
	
	/* Boolean values. */
	public static final String VALUE_TRUE = "true"; //$NON-NLS-N$
	public static final String VALUE_FALSE = "false"; //$NON-NLS-N$
	
	/* Character codes. */
	public static final String BLANK_SPACE_CODE = "0x20"; //$NON-NLS-N$

	/**
	 * Checks if a given {@code String} is an integer.
	 * 
	 * @param value The value to be checked.
	 * 
	 * @return {@code true} if the {@code String} is an integer, {@code false} otherwise.
	 */
	public static boolean isInteger(String value) {
		// Input is trimmed first, so " 42 " is true. A value outside int range gives false.
		if (value == null || value.trim().length() == 0)
			return false;
		try {
			Integer.parseInt(value.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Checks if the given {@code String} is an hexadecimal value.
	 * 
	 * @param value The {@code String} to check.
	 * 
	 * @return {@code true} if the {@code String} is an hexadecimal, {@code false} otherwise.
	 */
	public static boolean isHexadecimal(String value) {
		if (value == null || value.trim().length() == 0)
			return false;
		// Only the emptiness check trims, so " 1A" is rejected here.
		return Pattern.matches(HEXADECIMAL_PATTERN, value);
	}

	/**
	 * Returns the {@code BigInteger} representation of the given value.
	 * 
	 * @param value The {@code String} from which the {@code BigInteger} will be extracted.
	 * 
	 * @return The corresponding {@code BigInteger}.
	 */
	public static BigInteger getBigInt(String value) {
		// Check if the string has the "0x" prefix.
		if (value.toUpperCase().startsWith(HEXADECIMAL_PREFIX))
			value = value.substring(HEXADECIMAL_PREFIX.length());
		// Always base 16, even without the prefix, so "10" gives 16.
		return new BigInteger(value, 16);
	}

	/**
	 * Returns the value of the hexadecimal {@code String}.
	 * 
	 * @param hexString The {@code String} from which the value will be extracted.
	 * 
	 * @return The decimal value of the hexadecimal {@code String}.
	 */
	public static int hexStringToInt(String hexString) {
		if (hexString.toUpperCase().startsWith(HEXADECIMAL_PREFIX))
			hexString = hexString.toUpperCase().replace(HEXADECIMAL_PREFIX, "");
		// Values above 0x7FFFFFFF, for example "FFFFFFFF", throw NumberFormatException.
		return Integer.parseInt(hexString, 16);
	}

	/**
	 * Returns the given hexadecimal value in a {@code byte[]}.
	 * 
	 * @param hex The {@code String} with the hexadecimal value.
	 * 
	 * @return {@code Byte} array containing the hexadecimal value.
	 */
	public static byte[] hexStringToByteArray(String hex) {
		String data = hex.trim();
		if (data.toUpperCase().startsWith(HEXADECIMAL_PREFIX))
			data = data.toUpperCase().substring(HEXADECIMAL_PREFIX.length());
		int len = data.length();
		// Odd lengths get a leading zero, so "ABC" becomes "0ABC" and yields {0x0A, 0xBC}.
		if (len % 2 != 0) {
			data = "0" + data;
			len = data.length();
		}

		byte[] data_bytes = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data_bytes[i / 2] = (byte) ((Character.digit(data.charAt(i), 16) << 4) + Character.digit(data.charAt(i + 1), 16));
		}

		return data_bytes;
	}

	/**
	 * Returns the given {@code byte[]} in a decimal value.
	 * 
	 * @param bytesArray {@code Byte} array.
	 * 
	 * @return The decimal value.
	 */
	public static int byteArrayToInt(byte[] bytesArray) {
		int resultValue = 0;

		byte[] basIntArray = bytesArray;
		// Shorter arrays are left-padded to 4 bytes, big-endian: {0x01, 0x02} gives 258. Longer
		// arrays use only their first four bytes.
		if (bytesArray.length < 4) {
			basIntArray = new byte[4];
			int i = 4 - bytesArray.length;
			for (int j = 0; j < i; j++)
				basIntArray[j] = 0;
			for (int j = i; j < 4; j++)
				basIntArray[j] = bytesArray[j - i];
		}
		// Masking with 0xFF stops sign extension of negative bytes.
		resultValue = (basIntArray[0] & 0xFF) << 24 | (basIntArray[1] & 0xFF) << 16 | (basIntArray[2] & 0xFF) << 8 | basIntArray[3] & 0xFF;

		return resultValue;
	}

	/**
	 * Converts an integer into an hexadecimal {@code String}.
	 * 
	 * @param integerNumber The value to be converted.
	 * @param minBytes The minimum bytes of the resulting value.
	 * 
	 * @return An hexadecimal {@code String} which represents a byte value.
	 */
	public static String integerToHexString(int integerNumber, int minBytes) {
		byte[] bbuffer = ParsingUtils.intToByteArray(integerNumber);
		boolean withoutZeroes = false;
		String hexString = "";
		for (int d = 0; d < bbuffer.length; d++) {
			// Leading zero bytes are skipped, but the last minBytes bytes are always kept, and
			// everything after the first kept byte is kept too. For example, 5 with minBytes 2
			// gives "0005", 0x1234 with minBytes 1 gives "1234", and 0 with minBytes 0 gives "".
			if ((bbuffer[d] == 0x00 && withoutZeroes) || (bbuffer[d] != 0x00) || (bbuffer.length - d) <= minBytes) {
				withoutZeroes = true;
				byte[] byteArray = { (byte) (bbuffer[d] & 0xFF) };
				hexString += ParsingUtils.byteArrayToHexString(byteArray);
			}

		}
		return hexString;
	}

	/**
	 * Converts an integer into a {@code Byte[]}.
	 * 
	 * @param value The integer value.
	 * 
	 * @return {@code Byte} array with the converted value.
	 */
	public static byte[] intToByteArray(int value) {
		// Big-endian: the most significant byte comes first.
		return new byte[] { (byte) (value >>> 24 & 0xFF), (byte) (value >>> 16 & 0xFF), (byte) (value >>> 8 & 0xFF),
				(byte) (value & 0xFF) };
	}

	/**
	 * Returns the {@code String} representation of the given byte array.
	 * 
	 * @param bytes {@code Byte} array
	 * 
	 * @return {@code String} which contains the {@code Byte} array in a {@code String}.
	 */
	public static String byteArrayToHexString(byte[] bytes) {
		return byteArrayToHexString(bytes, 0, bytes.length);
	}

	/**
	 * Returns the hex string representation of the given byte array, taking into account the start position and the number of bytes.
	 * 
	 * @param bytes The given byte array
	 * @param start The start position.
	 * @param bytesNumber The number of bytes of the input array.
	 * 
	 * @return The hex string representation of the given byte array, taking into account the start position and the number of bytes.
	 */
	public static String byteArrayToHexString(byte[] bytes, int start, int bytesNumber) {
		// A null array or a negative start or count returns null instead of throwing.
		if (bytes == null) {
			return null;
		} else if (start < 0 || bytesNumber < 0) {
			return null;

		}

		// The count is clipped to the bytes remaining after start.
		if (bytesNumber > (bytes.length - start))
			bytesNumber = (bytes.length - start);

		StringBuilder hexChars = new StringBuilder(bytesNumber * 2);
		for (int index = start; index < start + bytesNumber; index++) {
			// Output uses uppercase digits from HEXES.
			hexChars.append(HEXES.charAt((bytes[index] & 0xF0) >> 4)).append(HEXES.charAt((bytes[index] & 0x0F)));
		}

		return hexChars.toString();
	}
	
	
}
