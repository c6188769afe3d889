/*
 * Supplies default preference values in the default scope under the plugin ID, including the keys
 * that XCTUPolicy.updateForPreferences reads into the p2 policy.
 */
package com.pelviza.xctung.p2.update.internal;

import com.pelviza.xctung.p2.update.UpdateActivator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.osgi.service.prefs.Preferences;

/**
 * Initializes the preferences for the plugin and supplies the default
 * values.
 *
 */
@SuppressWarnings("restriction")
public class PreferenceInitializer extends AbstractPreferenceInitializer {
	
	public PreferenceInitializer() {
	}

	/**
	 * Needs the activator already started, because the firmware download default is set through
	 * UpdateActivator.getDefault().
	 */
	public void initializeDefaultPreferences() {
		Preferences prefs = DefaultScope.INSTANCE.getNode(UpdateActivator.PLUGIN_ID);

		prefs.putBoolean("repositoriesVisible", false);
		prefs.putBoolean("showLatestVersionOnly", true);
		prefs.putBoolean("showAllBundlesAvailable", false);
		prefs.putBoolean("showAllBundlesInstalled", false);
		prefs.putBoolean("groupByCategory", true);
		prefs.putBoolean("showDrilldownRequirements", false);
		// These integer codes pass unchanged to the policy's restart and wizard-style setters.
		prefs.putInt("restartPolicy", 4);
		prefs.putInt("updateWizardStyle", 1);
		prefs.putBoolean("filterOnEnv", false);
		// With both sizes at -1, the policy's preferred details size becomes Point(-1, -1).
		prefs.putInt("updateDetailsHeight", -1);
		prefs.putInt("updateDetailsWidth", -1);
		prefs.putBoolean("legacyFWInstalled", false);

		// Set default firmwares download preference
		UpdateActivator.getDefault().getPreferenceStore().setDefault("fwDownloadEnabled", PreferenceConstants.DEFAULT_AUTO_FW_DOWNLOAD_ENABLED);
	}
}
