package com.pelviza.xctung.xbee.ui.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Allows getting and setting the preferences of the Firmware Update section.
 *
 */
public class FirmwareUpdatePreferencesManager {
	/**
	 * This is the same plugin store the page sets on itself in init.
	 */
	private IPreferenceStore preferenceStore;
	
	/**
	 * Creates a new instance of {@code FirmwareUpdatePreferencesManager} with the given
	 * preferences store.
	 * 
	 * @param preferenceStore The preferences store to get and set the values to.
	 */
	public FirmwareUpdatePreferencesManager(IPreferenceStore preferenceStore) {
		this.preferenceStore = preferenceStore;
	}
	
	/**
	 * Returns the default preference of the remote firmware update timeout.
	 * 
	 * @return The default preference of the remote firmware update timeout.
	 */
	public int getDefaultRemoteFWUpdateTimeoutPreference() {
		// Returns the default registered by the initializer. With none registered, JFace returns
		// 0, which the page rejects as below 500.
		return preferenceStore.getDefaultInt(PreferenceConstants.PREF_REMOTE_FW_UPDATE_TIMEOUT);
	}
	
	/**
	 * Returns the current remote firmware update timeout preference.
	 * 
	 * @return The current remote firmware update timeout preference.
	 */
	public int getRemoteFWUpdateTimeoutPreference() {
		// Falls back to the default when no value has been saved.
		return preferenceStore.getInt(PreferenceConstants.PREF_REMOTE_FW_UPDATE_TIMEOUT);
	}
	
	/**
	 * Sets the remote firmware update timeout preference.
	 * 
	 * @param numBytes The remote firmware update timeout to set.
	 */
	public void setRemoteFWUpdateTimeoutPreference(int numBytes) {
		preferenceStore.setValue(PreferenceConstants.PREF_REMOTE_FW_UPDATE_TIMEOUT, numBytes);
	}
}
