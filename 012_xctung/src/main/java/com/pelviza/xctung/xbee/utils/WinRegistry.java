package com.pelviza.xctung.xbee.utils;

import java.util.Arrays;
import java.util.List;

import com.pelviza.xctung.xbee.XBeeAddon;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

/**
 * Reads values and subkeys of the Windows registry. On other systems there is
 * no registry and every read returns {@code null}.
 */
public class WinRegistry {

	/**
	 * Reads a string value.
	 * 
	 * @param hkey The root key, for example -2147483646 for
	 *             {@code HKEY_LOCAL_MACHINE}.
	 * @param path The path of the key under the root key.
	 * @param valueName The name of the value.
	 * 
	 * @return The value, {@code null} if the key or the value does not exist.
	 */
	public static String readString(int hkey, String path, String valueName) {
		if (!XBeeAddon.isWindows())
			return null;
		try {
			return Advapi32Util.registryGetStringValue(new WinReg.HKEY(hkey), trimPath(path), valueName);
		} catch (Win32Exception e) {
			return null;
		}
	}

	/**
	 * Reads the names of the subkeys of a key.
	 * 
	 * @param hkey The root key, for example -2147483646 for
	 *             {@code HKEY_LOCAL_MACHINE}.
	 * @param path The path of the key under the root key.
	 * 
	 * @return The names of the subkeys, {@code null} if the key does not exist.
	 */
	public static List<String> readStringSubKeys(int hkey, String path) {
		if (!XBeeAddon.isWindows())
			return null;
		try {
			return Arrays.asList(Advapi32Util.registryGetKeys(new WinReg.HKEY(hkey), trimPath(path)));
		} catch (Win32Exception e) {
			return null;
		}
	}

	/**
	 * Removes the separator that ends a key path.
	 * 
	 * @param path The key path.
	 * 
	 * @return The path without the ending separator.
	 */
	private static String trimPath(String path) {
		return path.endsWith("\\") ? path.substring(0, path.length() - 1) : path;
	}
}
