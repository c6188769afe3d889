package com.pelviza.xctung.ui.configuration.calculator;

import java.math.BigInteger;

/**
 * Conversions of the setting calculators between the hex value of a setting
 * and the value it stands for: a number of units (hex value times the
 * multiplier of the units) or the bits of each byte.
 */
public class CalculatorUtils {

	// Constants.
	private static final int HEX = 16;

	/**
	 * Returns the bits of the given byte of a hex value.
	 * 
	 * @param hexValue The hex value.
	 * @param byteIndex The index of the byte, 0 being the least significant.
	 * @return The 8 bits of the byte, most significant first, or an empty
	 *         string if the value is not hex.
	 */
	public static String getBitsFromByte(String hexValue, int byteIndex) {
		BigInteger value = parseHex(hexValue);
		if (value == null)
			return "";
		int b = value.shiftRight(byteIndex * 8).intValue() & 0xFF;
		String bits = Integer.toBinaryString(b);
		return "00000000".substring(bits.length()) + bits;
	}

	/**
	 * Returns the number of units a hex value stands for.
	 * 
	 * @param hexValue The hex value of the setting.
	 * @param multiplier The units each step of the value stands for.
	 * @return The decimal number of units, or an empty string if the value is
	 *         not hex.
	 */
	public static String calculateValue(String hexValue, int multiplier) {
		BigInteger value = parseHex(hexValue);
		if (value == null)
			return "";
		return value.multiply(BigInteger.valueOf(multiplier)).toString();
	}

	/**
	 * Returns the number of units a hex value stands for (time calculators).
	 * 
	 * @param hexValue The hex value of the setting.
	 * @param multiplier The units each step of the value stands for.
	 * @return The decimal number of units, or an empty string if the value is
	 *         not hex.
	 */
	public static String calculateTimeValue(String hexValue, int multiplier) {
		return calculateValue(hexValue, multiplier);
	}

	/**
	 * Returns the hex value that stands for the given number of units,
	 * rounded down to a whole step.
	 * 
	 * @param value The decimal number of units.
	 * @param multiplier The units each step of the value stands for.
	 * @return The hex value (upper case), or an empty string if the number is
	 *         not a decimal number.
	 */
	public static String calculateHexValue(String value, int multiplier) {
		if (value == null || multiplier <= 0)
			return "";
		try {
			BigInteger units = new BigInteger(value.trim());
			if (units.signum() < 0)
				return "";
			return units.divide(BigInteger.valueOf(multiplier)).toString(HEX).toUpperCase();
		} catch (NumberFormatException e) {
			return "";
		}
	}

	/**
	 * Returns the number of bytes needed to hold the given hex value.
	 * 
	 * @param hexValue The hex value.
	 * @return The number of bytes (at least 1), 0 if the value is not hex.
	 */
	public static int getNumBytes(String hexValue) {
		BigInteger value = parseHex(hexValue);
		if (value == null)
			return 0;
		return Math.max(1, (value.bitLength() + 7) / 8);
	}

	/**
	 * Parses a hex value.
	 * 
	 * @return The value, {@code null} if the text is not a hex number.
	 */
	private static BigInteger parseHex(String hexValue) {
		if (hexValue == null || hexValue.trim().isEmpty())
			return null;
		try {
			BigInteger value = new BigInteger(hexValue.trim(), HEX);
			return value.signum() < 0 ? null : value;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
