package com.pelviza.xctung.firmware.utils;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * IP address formatter that provides many methods to handle IP address conversion. It can
 * be used to convert from a byte array or a string to a string representation.
 *
 */
public final class InetFormatter {
	private static final Pattern IPV4_STRICT_PATTERN = Pattern.compile(
			"(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}");

	// Pattern that only checks for a valid character set
	private static final Pattern IPV6_HEX_WITH_ZONE_PATTERN = Pattern.compile(
			"[0-9a-f:]+(?:%[A-Za-z0-9._-]+)?", // allow scope id
			Pattern.CASE_INSENSITIVE);

	private InetFormatter() {
		// static utility class
	}

	/**
	 * Determines whether a string is a valid IPv4 address.
	 *
	 * @param ip string to be checked
	 * @return {@code true} if the string is a valid IPv4 address, otherwise {@code false}
	 */
	public static boolean isValidIPv4(String ip) {
		if (ip == null) {
			return false;
		}
		ip = ip.trim();
		// Any colon marks IPv6 text, which is refused here before any parsing.
		if (ip.isEmpty() || ip.indexOf(':') >= 0) {
			return false;
		}
		return isValidIP(ip, true);
	}

	/**
	 * Determines whether a string is a valid IPv6 address.
	 *
	 * @param ip string to be checked
	 * @return {@code true} if the string is a valid IPv6 address, otherwise {@code false}
	 */
	public static boolean isValidIPv6(String ip) {
		if (ip == null) {
			return false;
		}
		ip = ip.trim();
		if (ip.isEmpty() || ip.indexOf(':') < 0) {
			return false;
		}
		int percent = ip.indexOf('%');
		int dot = ip.indexOf('.');
		if (dot >= 0 && (percent < 0 || dot < percent)) {
			return false;
		}
		return isValidIP(ip, false);
	}

	private static boolean isValidIP(String ip, boolean ipv4) {
		Pattern pattern = ipv4 ? IPV4_STRICT_PATTERN : IPV6_HEX_WITH_ZONE_PATTERN;
		// The pattern runs first so that only address literals reach getByName.
		if (!pattern.matcher(ip).matches()) {
			return false;
		}
		try {
			InetAddress address = InetAddress.getByName(ip);
			// IPv4-mapped IPv6 text comes back as Inet4Address, so it fails this check for IPv6.
			return ipv4 ? (address instanceof Inet4Address) : (address instanceof Inet6Address);
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/**
	 * Formats an IP address byte array into its string representation.
	 *
	 * @param addressBytes IP address in byte array format.
	 * @return IP address in string format, or {@code null} if the
	 *         {@code addressBytes} byte array is {@code null} or its
	 *         length is neither 4 nor 16.
	 */
	public static String fromBytes(byte[] addressBytes) {
		if (addressBytes == null) {
			return null;
		}
		// Only lengths of 4 and 16 are accepted. A 16-byte IPv4-mapped array is turned into an
		// IPv4 address.
		if (addressBytes.length != 4 && addressBytes.length != 16) {
			return null;
		}
		try {
			InetAddress address = InetAddress.getByAddress(addressBytes);
			return fromInetAddress(address);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/**
	 * Formats an IP address string into its standardized string representation.
	 *
	 * @param ipAddress IP address in string format to format.
	 * @return IP address in string format, or {@code null} if the
	 *         specified string is not a valid (IPv4 Dotted Quad or IPv6)
	 *         IP address.
	 */
	public static String fromString(String ipAddress) {
		if (ipAddress == null) {
			return null;
		}
		ipAddress = ipAddress.trim();
		if (ipAddress.isEmpty()) {
			return null;
		}
		// Any colon routes the text to IPv6 validation, otherwise it goes to IPv4 validation.
		boolean ipv6 = ipAddress.indexOf(':') >= 0;
		if (ipv6) {
			if (!isValidIPv6(ipAddress)) {
				return null;
			}
		} else {
			if (!isValidIPv4(ipAddress)) {
				return null;
			}
		}
		try {
			InetAddress address = InetAddress.getByName(ipAddress);
			return fromInetAddress(address);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/**
	 * Formats an {@link InetAddress} into its standardized string representation.
	 *
	 * @param address {@link InetAddress} instance to format, may be {@code null}.
	 * @return Standardized IP string, or {@code null} when the address is {@code null}.
	 */
	public static String fromInetAddress(InetAddress address) {
		if (address == null) {
			return null;
		}

		try {
			// Guava's InetAddresses.toAddrString is reached through reflection, so it is used only
			// when present at runtime. Any failure falls through to the JDK formatting below.
			Class<?> inetAddressesClass = Class.forName("com.google.common.net.InetAddresses");
			Method toAddrString = inetAddressesClass.getMethod("toAddrString", InetAddress.class);
			Object result = toAddrString.invoke(null, address);
			if (result instanceof String) {
				return (String) result;
			}
		} catch (Exception ignored) {
			// Fall back to JDK-only formatting below.
		}

		if (address instanceof Inet4Address) {
			return address.getHostAddress();
		}
		if (address instanceof Inet6Address) {
			return formatIPv6((Inet6Address) address);
		}
		return address.getHostAddress();
	}

	/**
	 * Prints the 8 groups in lowercase hex without leading zeros and collapses the longest run of
	 * two or more zero groups to "::". For example, 2001:db8:0:0:0:0:0:1 becomes 2001:db8::1. Any
	 * scope id is left out.
	 */
	private static String formatIPv6(Inet6Address address) {
		byte[] bytes = address.getAddress();
		int[] groups = new int[8];
		for (int i = 0; i < 8; i++) {
			groups[i] = ((bytes[2 * i] & 0xFF) << 8) | (bytes[2 * i + 1] & 0xFF);
		}

		int bestStart = -1;
		int bestLength = 0;
		for (int i = 0; i < 8; ) {
			if (groups[i] != 0) {
				i++;
				continue;
			}
			int start = i;
			while (i < 8 && groups[i] == 0) {
				i++;
			}
			int zeroLength = i - start;
			// The strict comparison keeps the earliest run when two runs are equally long.
			if (zeroLength > bestLength) {
				bestLength = zeroLength;
				bestStart = start;
			}
		}
		// A lone zero group is printed as 0, so 1:0:2:3:4:5:6:7 stays uncompressed.
		if (bestLength < 2) {
			bestStart = -1;
			bestLength = 0;
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; ) {
			if (i == bestStart) {
				sb.append("::");
				i += bestLength;
				continue;
			}
			sb.append(Integer.toHexString(groups[i]));
			i++;
			// No colon is added next to the collapsed run, because the "::" already supplies it.
			if (i < 8 && i != bestStart) {
				sb.append(':');
			}
		}

		if (sb.length() == 0) {
			sb.append("::");
		}
		return sb.toString();
	}
}
