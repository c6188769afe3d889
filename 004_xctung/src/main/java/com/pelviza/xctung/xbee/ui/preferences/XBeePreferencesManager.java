package com.pelviza.xctung.xbee.ui.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Typed access to the XBee auto-reset key over one IPreferenceStore.
 */
public class XBeePreferencesManager {
	
	// The preferences store instance.
	private IPreferenceStore store;

	/**
	 * Class constructor. Instantiates a new {@code XBeePreferencesManager}
	 * using the specified preferences store.
	 * 
	 * @param store The preferences store.
	 * @see IPreferenceStore
	 */
	public XBeePreferencesManager(IPreferenceStore store) {

		this.store = store;
	}
	
	/**
	 * Returns the default XBee auto reset shortly after performing operations 
	 * preference value.
	 * 
	 * @return {@code true} if the XBee auto reset is enabled by default,
	 *         {@code false} otherwise.
	 */
	public boolean getDefaultXBeeAutoResetPreference() {
		// Returns false if no default was registered for the key.
		return store.getDefaultBoolean(PreferenceConstants.PREF_XBEE_AUTO_RESET);
	}
	
	/**
	 * Returns the XBee auto reset shortly after performing operations preference value.
	 * 
	 * @return {@code true} if the XBee auto reset is enabled,
	 *         {@code false} otherwise.
	 */
	public boolean getXBeeAutoResetPreference() {
		// Returns the saved value, or the registered default when nothing was saved.
		return store.getBoolean(PreferenceConstants.PREF_XBEE_AUTO_RESET);
	}
	
	/*
	 * Sets the XBee auto reset shortly after performing operations preference
	 * value.
	 */
	public void setXBeeAutoResetPreference(boolean autoReset) {
		store.setValue(PreferenceConstants.PREF_XBEE_AUTO_RESET, autoReset);
	}
}
