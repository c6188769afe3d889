/*
 * Sets the built-in default for every key in PreferenceConstants in the plug-in's preference
 * store. When no user value has been saved, the store's getters return these defaults, and the
 * managers' getDefault methods read them directly.
 */
package com.pelviza.xctung.xbee.ui.preferences;

import com.pelviza.xctung.xbee.ui.XBeePluginUI;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class XBeePreferencesInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	@Override
	public void initializeDefaultPreferences() {
		// This is the same store that FirmwareUpdatePreferencePage.init attaches to the page.
		IPreferenceStore store = XBeePluginUI.getDefault().getPreferenceStore();
		// Firmware Update.
		store.setDefault(PreferenceConstants.PREF_REMOTE_FW_UPDATE_TIMEOUT, PreferenceConstants.DEFAULT_REMOTE_FW_UPDATE_TIMEOUT);
		// The defaults of 20000 and 120000 ms both lie within the page's 500–240000 range, so
		// restoring defaults passes checkState.
		store.setDefault(PreferenceConstants.PREF_MODEM_FW_UPDATE_TIMEOUT, PreferenceConstants.DEFAULT_MODEM_FW_UPDATE_TIMEOUT);
		store.setDefault(PreferenceConstants.PREF_SHOW_WARNING_MODEM_FW_UPDATE, PreferenceConstants.DEFAULT_SHOW_WARNING_MODEM_FW_UPDATE);
		// The 60000 ms default also falls inside the 500–240000 range that the page enforces.
		store.setDefault(PreferenceConstants.PREF_MODEM_INIT_TIME, PreferenceConstants.DEFAULT_MODEM_INIT_TIME);
		store.setDefault(PreferenceConstants.PREF_SHOW_DIALOG_CELL_USB_UPDATE, PreferenceConstants.DEFAULT_SHOW_DIALOG_CELL_USB_UPDATE);
		// XBee.
		store.setDefault(PreferenceConstants.PREF_XBEE_AUTO_RESET, PreferenceConstants.DEFAULT_XBEE_AUTO_RESET);
	}
}
