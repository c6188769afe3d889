package com.pelviza.xctung.xbee.ui.utils;

/**
 * Utilities for text processing
 */
public class TextUtils {

	/**
	 * Doubles every ampersand, so "A&B" becomes "A&&B"; a null input throws NullPointerException.
	 */
	public static String escapeAmpersands(String input) {
		return input.replace("&", "&&");
	}
}
