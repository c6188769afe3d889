package com.pelviza.xctung.xbee.ui.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Typed access to the firmware update keys of PreferenceConstants over one IPreferenceStore. No
 * range checks are made here; the 500 to 240000 ms limits are enforced only by
 * FirmwareUpdatePreferencePage.
 */
public class FirmwareUpdatePreferencesManager {
	
	// The preferences store instance.
	private IPreferenceStore store;

	/**
	 * Class constructor. Instantiates a new {@code FirmwareUpdatePreferencesManager}
	 * using the specified preferences store.
	 * 
	 * @param store The preferences store.
	 * @see IPreferenceStore
	 */
	public FirmwareUpdatePreferencesManager(IPreferenceStore store) {

		this.store = store;
	}
	
	/**
	 * Returns the default remote firmware update timeout preference value.
	 * 
	 * @return The default remote firmware update timeout in milliseconds.
	 */
	public int getDefaultRemoteFWUpdateTimeoutPreference() { 
		// getDefaultInt returns the value registered with setDefault, or 0 if no default was
		// registered for this key.
		return store.getDefaultInt(PreferenceConstants.PREF_REMOTE_FW_UPDATE_TIMEOUT);
	}
	
	/**
	 * Returns the remote firmware update timeout preference value.
	 * 
	 * @return The remote firmware update timeout in milliseconds.
	 */
	public int getRemoteFWUpdateTimeoutPreference() { 
		// getInt returns the saved value, or the registered default when nothing was saved.
		return store.getInt(PreferenceConstants.PREF_REMOTE_FW_UPDATE_TIMEOUT);
	}
	
	/**
	 * Sets the remote firmware update timeout preference value.
	 * 
	 * @param timeout The timeout in milliseconds.
	 */
	public void setRemoteFWUpdateTimeoutPreference(int timeout) {
		store.setValue(PreferenceConstants.PREF_REMOTE_FW_UPDATE_TIMEOUT, timeout);
	}
	
	/**
	 * Returns the default modem firmware update timeout preference value.
	 * 
	 * @return The default modem firmware update timeout in milliseconds.
	 */
	public int getDefaultModemFWUpdateTimeoutPreference() { 
		return store.getDefaultInt(PreferenceConstants.PREF_MODEM_FW_UPDATE_TIMEOUT);
	}
	
	/**
	 * Returns the modem firmware update timeout preference value.
	 * 
	 * @return The modem firmware update timeout in milliseconds.
	 */
	public int getModemFWUpdateTimeoutPreference() { 
		return store.getInt(PreferenceConstants.PREF_MODEM_FW_UPDATE_TIMEOUT);
	}
	
	/**
	 * Sets the modem firmware update timeout preference value.
	 * 
	 * @param timeout The timeout in milliseconds.
	 */
	public void setModemFWUpdateTimeoutPreference(int timeout) {
		store.setValue(PreferenceConstants.PREF_MODEM_FW_UPDATE_TIMEOUT, timeout);
	}
	
	/**
	 * Returns the default show a warning dialog before updating the cellular
	 * modem firmware preference value.
	 * 
	 * @return {@code true} if a warning dialog is shown before updating the
	 *         cellular modem firmware by default, {@code false} otherwise.
	 */
	public boolean getDefaultShowWarningModemFWUpdatePreference() {
		// getDefaultBoolean returns false when no default was registered for the key.
		return store.getDefaultBoolean(PreferenceConstants.PREF_SHOW_WARNING_MODEM_FW_UPDATE);
	}
	
	/**
	 * Returns the show a warning dialog before updating the cellular 
	 * modem firmware preference value.
	 * 
	 * @return {@code true} if a warning dialog must be shown before updating
	 *         the cellular modem firmware, {@code false} otherwise.
	 */
	public boolean getShowWarningModemFWUpdatePreference() {
		// getBoolean returns the saved value, or the registered default when nothing was saved.
		return store.getBoolean(PreferenceConstants.PREF_SHOW_WARNING_MODEM_FW_UPDATE);
	}
	
	/*
	 * Sets the show a warning dialog before updating the cellular modem
	 * firmware preference value.
	 */
	public void setShowWarningModemFWUpdatePreference(boolean show) {
		store.setValue(PreferenceConstants.PREF_SHOW_WARNING_MODEM_FW_UPDATE, show);
	}
	
	/**
	 * Returns the default cellular modem initialization time preference value.
	 * 
	 * @return The default cellular modem initialization time in milliseconds.
	 */
	public int getDefaultModemInitPreference() { 
		return store.getDefaultInt(PreferenceConstants.PREF_MODEM_INIT_TIME);
	}
	
	/**
	 * Returns the cellular modem initialization time preference value.
	 * 
	 * @return The cellular modem initialization time in milliseconds.
	 */
	public int getModemInitTimePreference() { 
		return store.getInt(PreferenceConstants.PREF_MODEM_INIT_TIME);
	}
	
	/**
	 * Sets the modem initialization time preference value.
	 * 
	 * @param initTime The initialization time in milliseconds.
	 */
	public void setModemInitTimePreference(int initTime) {
		store.setValue(PreferenceConstants.PREF_MODEM_INIT_TIME, initTime);
	}
	
	/**
	 * Returns the default show the cellular modem USB update dialog 
	 * preference value.
	 * 
	 * @return {@code true} if the cellular modem USB update dialog is shown
	 *         by default, {@code false} otherwise.
	 */
	public boolean getDefaultShowDialogCellUsbUpdatePreference() {
		return store.getDefaultBoolean(PreferenceConstants.PREF_SHOW_DIALOG_CELL_USB_UPDATE);
	}
	
	/**
	 * Returns the show the cellular modem USB update dialog preference value.
	 * 
	 * @return {@code true} if the cellular modem USB update dialog must be shown,
	 *         {@code false} otherwise.
	 */
	public boolean getShowDialogCellUsbUpdatePreference() {
		return store.getBoolean(PreferenceConstants.PREF_SHOW_DIALOG_CELL_USB_UPDATE);
	}
	
	/*
	 * Sets the show the cellular modem USB update dialog preference value.
	 */
	public void setShowDialogCellUsbUpdatePreference(boolean show) {
		store.setValue(PreferenceConstants.PREF_SHOW_DIALOG_CELL_USB_UPDATE, show);
	}

}
