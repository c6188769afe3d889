/*
 * Compares dotted decimal versions field by field, and hex version strings by numeric value,
 * returning one of three result constants or -1 when either input cannot be compared.
 */
package com.pelviza.xctung.xbee.utils;

import java.util.regex.Pattern;

public class VersionUtils {
	
	public static final int VERSION_COMP_EQUAL = 0;
	public static final int VERSION_COMP_GREAT = 1;
	public static final int VERSION_COMP_LESS = 2;
	
	/**
	 * Pattern.matches needs the whole string to match, so at least two dot-separated digit groups
	 * are required: "1.2" passes, while "1" and "1.2a" do not.
	 */
	private static final String VERSION_PATTERN = "([0-9]+)(\\.[0-9]+)+";
	
	public static int compareVersions(String versionA, String versionB) {
		if(!VersionUtils.isVersionString(versionA) || !VersionUtils.isVersionString(versionB))
			return -1;
		String[] vA = versionA.split("\\.");
		String[] vB = versionB.split("\\.");
		
		// The shorter version is padded with zero fields, so "1.2" and "1.2.0" compare equal, and
		// fields compare as numbers, so "1.10" is greater than "1.9".
		int max = Math.max(vA.length, vB.length);
		
		int[] iA = new int[max];
		int[] iB = new int[max];
		
		for (int i=0; i<max; i++) {
			iA[i] = 0;
			iB[i] = 0;
		}
		
		for (int i=0; i<vA.length; i++) {
			iA[i] = Integer.parseInt(vA[i]);
		}
		
		for (int i=0; i<vB.length; i++) {
			iB[i] = Integer.parseInt(vB[i]);
		}
		
		for (int i=0; i<max; i++) {
			if (iA[i] > iB[i]) {
				return VERSION_COMP_GREAT;
			}
			else if (iA[i] < iB[i]) {
				return VERSION_COMP_LESS;
			}
		}
		
		return VERSION_COMP_EQUAL;
	}
	
	public static boolean isVersionString(String version) {
		return Pattern.matches(VERSION_PATTERN, version);
	}
    
	
	/**
	 * Compares the provided versions as hex strings.
	 */
	public static int compareHexVersions(String versionA, String versionB) {
		try {
			// Get integer values.
			int v1 = Integer.parseInt(versionA, 16);
			// Values compare numerically, so "A" against "0F" gives 10 < 15 and returns
			// VERSION_COMP_LESS, while a non-hex string falls to the catch and gives -1.
			int v2 = Integer.parseInt(versionB, 16);
		
			if (v1 > v2)
				return VERSION_COMP_GREAT;
			else if (v1 < v2)
				return VERSION_COMP_LESS;
			else
				return VERSION_COMP_EQUAL;
		} catch (NumberFormatException nfe) {
			return -1;
		}
	}
}
