package com.pelviza.xctung.managers;

/**
 * Start-up check for a newer application version that must be installed by
 * hand, announced through {@code ManualUpdateDialog}.
 * 
 * <p>Neither the code nor the customization file names where such a version
 * is published, so the check finds nothing to announce.</p>
 */
public class ManualUpdatesManager {

	/**
	 * Checks for a newer version to install by hand. No source of versions is
	 * configured, so nothing is shown.
	 */
	public static void checkForUpdates() {
		// No source of manual updates is configured.
	}
}
