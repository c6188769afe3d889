package com.pelviza.xctung.network.ui.preferences;

import com.pelviza.xctung.network.NetworkActivator;
import com.pelviza.xctung.network.PreferenceConstants;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;

/**
 * Class used to initialize default preferences values.
 */
public class NetworkPreferencesInitializer extends AbstractPreferenceInitializer {

	/**
	 * The Eclipse runtime creates preference initializers itself and needs this public no-argument
	 * constructor.
	 */
	public NetworkPreferencesInitializer() {
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer# initializeDefaultPreferences()
	 */
	@Override
	public void initializeDefaultPreferences() {
		// Obtain general preference store of the plug-in.
		IPreferenceStore store = NetworkActivator.getDefault().getPreferenceStore();
		
		// General preferences.
		store.setDefault("clearBeforStart", true);
		// These keys must match the ones the plug-in reads back. "defaultConColor" below is also
		// the key of the appearance page's color editor.
		store.setDefault("removeNotDiscoveredNodes", false);
		store.setDefault("initializeRemoteNodes", false);
		store.setDefault("showConnectionColors", true);
		store.setDefault("stopAtScan", 0);
		store.setDefault("timeBetweenScans", 5);
		
		// Specific preferences for each network type.
		for (PreferenceConstants.DefaultNetworkPreferences dnp : PreferenceConstants.DefaultNetworkPreferences.values())
			initializeDefaultValues(store, dnp);
		
		// Connection default color.
		PreferenceConverter.setDefault(store, "defaultConColor", 
				PreferenceConstants.DEFAULT_CONNECTION_COLOR);
	}
	
	/**
	 * Initializes the values of the DefaultNetworkPreferences provided in the preference store.
	 * 
	 * @param store the preference store to be initialized.
	 * @param networkPreferences the DefaultNetworkPreferences object to be used.
	 */
	private void initializeDefaultValues(IPreferenceStore store,
			PreferenceConstants.DefaultNetworkPreferences networkPreferences) {
		// Per-network keys are the network's prefix plus a name, so each DefaultNetworkPreferences
		// value gets its own set of defaults.
		store.setDefault(networkPreferences.getPrefix() + "discoveryTimeout",
				networkPreferences.getDiscoveryTimeout());
		store.setDefault(networkPreferences.getPrefix() + "discoveryMode",
				networkPreferences.getDiscoveryMode());
		store.setDefault(networkPreferences.getPrefix() + "timeBetweenNodes",
				networkPreferences.getTimeBetweenNodes());
	}
}
