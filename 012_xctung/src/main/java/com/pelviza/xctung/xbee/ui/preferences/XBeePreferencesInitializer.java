/*
 * Registers the default remote firmware update timeout in the plug-in's preference store, so reads
 * of that key return it until another value is set.
 */
package com.pelviza.xctung.xbee.ui.preferences;

import com.pelviza.xctung.xbee.XBeePlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class XBeePreferencesInitializer extends AbstractPreferenceInitializer {

	/**
	 * Creates a new instance of {@code XBeePreferencesInitializer}.
	 */
	public XBeePreferencesInitializer() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore store = XBeePlugin.getDefault().getPreferenceStore();
		// Only sets the default: a value stored with setValue still wins for getInt, while
		// getDefaultInt keeps returning this one.
		store.setDefault(PreferenceConstants.PREF_REMOTE_FW_UPDATE_TIMEOUT,
				PreferenceConstants.DEFAULT_REMOTE_FW_UPDATE_TIMEOUT);
	}
}
