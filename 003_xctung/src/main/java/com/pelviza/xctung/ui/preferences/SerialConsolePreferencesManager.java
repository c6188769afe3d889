package com.pelviza.xctung.ui.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Port settings last used to open a serial console.
 */
public class SerialConsolePreferencesManager extends AbstractPortPreferencesManager {

	/**
	 * Class constructor. Instantiates a new {@code SerialConsolePreferencesManager}
	 * using the specified preferences store.
	 * 
	 * @param store The preferences store.
	 */
	public SerialConsolePreferencesManager(IPreferenceStore store) {
		super(store, "serialConsole");
	}
}
