package com.pelviza.xctung.utils;

/**
 * Class that groups various used device 
 * static fields and commons on applications.
 */
public class SecureSessionUtils {
	
	/**
	 * Each verifier part and the salt is addressed by its own two-character command name, listed
	 * here alongside the username.
	 */
	public static final String AT_VERIFIER_1 = "*V"; // SRP Verifier Part 1
	public static final String AT_VERIFIER_2 = "*W"; // SRP Verifier Part 2
	public static final String AT_VERIFIER_3 = "*X"; // SRP Verifier Part 3
	public static final String AT_VERIFIER_4 = "*Y"; // SRP Verifier Part 4
	public static final String AT_SALT       = "*S"; // SRP Salt
	
	public static final String SRP_USERNAME = "xbee"; // The SRP username to use
	
}
