package com.pelviza.xctung.p2.update.internal;

/**
 * Default values of the preferences of the update plugin.
 */
public class PreferenceConstants {

	// Constants.
	/** Default of the "automatically update the radio firmware library" preference. */
	public static final boolean DEFAULT_AUTO_FW_DOWNLOAD_ENABLED = false;
}
