package com.pelviza.xctung.network;

import com.pelviza.xctung.network.preferences.INetworkPreferences;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * Network add-on bundle.
 * 
 * <p>Holds the network preferences, which the UI plug-in hands in when it
 * starts, and the debugging flag of the network core.</p>
 */
public class NetworkAddon {

	// Constants.
	public static final String ADDON_ID = "com.pelviza.xctung.network";

	// Variables.
	private static NetworkAddon addon;
	private static INetworkPreferences networkPreferences;
	private static boolean isDebugging = false;

	@PostConstruct
	public void init() {
		addon = this;
	}

	@PreDestroy
	public void destroy() {
		addon = null;
	}

	/**
	 * Returns the unique instance of this class.
	 * 
	 * @return The unique instance of this class.
	 */
	public static NetworkAddon getDefault() {
		return addon;
	}

	/**
	 * Returns the network preferences.
	 * 
	 * @return The network preferences, {@code null} until the UI plug-in sets them.
	 */
	public static INetworkPreferences getNetworkPreferences() {
		return networkPreferences;
	}

	/**
	 * Sets the network preferences.
	 * 
	 * @param preferences The network preferences.
	 */
	public static void setNetworkPreferences(INetworkPreferences preferences) {
		networkPreferences = preferences;
	}

	/**
	 * Sets whether the network add-on is in debugging mode.
	 * 
	 * @param isDebugging
	 */
	public static void setDebugging(boolean isDebugging) {
		NetworkAddon.isDebugging = isDebugging;
	}

	/**
	 * Retrieves whether the network add-on is in debug mode.
	 * 
	 * @return {@code true} if the add-on is in debugging mode, {@code false}
	 *         otherwise.
	 */
	public static boolean isDebugging() {
		return NetworkAddon.isDebugging;
	}

	/**
	 * Prints the specified message if debugging mode is activated.
	 * 
	 * @param message
	 */
	public static void debugPrint(String message) {
		if (isDebugging)
			System.out.println(message);
	}
}
