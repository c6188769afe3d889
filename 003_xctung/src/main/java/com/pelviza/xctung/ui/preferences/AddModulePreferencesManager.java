package com.pelviza.xctung.ui.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Port settings last used to add a radio module, plus its programmable flag.
 */
public class AddModulePreferencesManager extends AbstractPortPreferencesManager {

	// Constants.
	private static final String PREF_IS_PROGRAMMABLE = "IsProgrammable";

	/**
	 * Class constructor. Instantiates a new {@code AddModulePreferencesManager}
	 * using the specified preferences store.
	 * 
	 * @param store The preferences store.
	 */
	public AddModulePreferencesManager(IPreferenceStore store) {
		super(store, "addModule");
		store.setDefault(key(PREF_IS_PROGRAMMABLE), false);
	}

	/**
	 * Returns whether the module to add is a programmable one.
	 */
	public boolean getIsProgrammable() {
		return store.getBoolean(key(PREF_IS_PROGRAMMABLE));
	}

	/**
	 * Sets whether the module to add is a programmable one.
	 */
	public void setIsProgrammable(boolean programmable) {
		store.setValue(key(PREF_IS_PROGRAMMABLE), programmable);
	}
}
