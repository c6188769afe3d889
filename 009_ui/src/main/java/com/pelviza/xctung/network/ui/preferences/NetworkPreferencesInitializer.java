/*
 * Registers default values in the UI plugin's preference store. These are a few fixed scan and
 * display settings, three discovery settings for each DefaultNetworkPreferences constant stored
 * under that constant's key prefix, and a default connection color. Under the IPreferenceStore
 * contract, a default is returned only when no explicit value has been stored for that key.
 */
package com.pelviza.xctung.network.ui.preferences;

import com.pelviza.xctung.network.preferences.NetworkPreferenceConstants.DefaultNetworkPreferences;
import com.pelviza.xctung.network.ui.NetworkPluginUI;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;

public class NetworkPreferencesInitializer extends AbstractPreferenceInitializer{

	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore store = NetworkPluginUI.getDefault().getPreferenceStore();
		
		store.setDefault("clearBeforStart", true);
		store.setDefault("removeNotDiscoveredNodes", false);
		store.setDefault("initializeRemoteNodes", false);
		store.setDefault("showConnectionColors", true);
		store.setDefault("stopAtScan", 0);
		store.setDefault("timeBetweenScans", 5);
		
		// Each constant yields keys built as its getPrefix() plus a fixed suffix, so the
		// constants' entries differ only by prefix.
		for(DefaultNetworkPreferences dp:DefaultNetworkPreferences.values())
			initializeDefaultValues(store, dp);
		
		// PreferenceConverter stores the RGB of the palette color as read when this initializer
		// runs.
		PreferenceConverter.setDefault(store, "defaultConColor", 
				ColorsPalette.APPLICATION_PANELS_FRONT.getColor().getRGB());
	}
	
	private void initializeDefaultValues(IPreferenceStore store, DefaultNetworkPreferences defaultPreferences){
		
		store.setDefault(defaultPreferences.getPrefix() + "discoveryTimeout", 
				defaultPreferences.getDiscoveryTimeout());
		store.setDefault(defaultPreferences.getPrefix() + "discoveryMode", 
				defaultPreferences.getDiscoveryMode());
		store.setDefault(defaultPreferences.getPrefix() + "timeBetweenNodes", 
				defaultPreferences.getTimeBetweenNodes());
		
	}

}
