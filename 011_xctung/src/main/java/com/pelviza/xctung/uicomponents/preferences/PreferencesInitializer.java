/*
 * Registers default values for four appearance preference keys in the UI components plugin's
 * preference store, taking each value from ApplicationCustomization constants.
 */
package com.pelviza.xctung.uicomponents.preferences;

import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.customization.ApplicationCustomization;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferencesInitializer extends AbstractPreferenceInitializer {

	public PreferencesInitializer() {
	}

	/**
	 * Only defaults are set, so values a user has already saved stay in place; the store returns
	 * these defaults for any key that has no saved value.
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore preferences = UIComponentsPlugin.getDefault().getPreferenceStore();
		preferences.setDefault("fonts_size", ApplicationCustomization.FONTS_SIZE);
		preferences.setDefault("toolbars_texts", ApplicationCustomization.ENABLE_TOOLBAR_TEXTS);
		preferences.setDefault("small_toolbars", ApplicationCustomization.SMALL_TOOLBARS);
		preferences.setDefault("show_menu", ApplicationCustomization.SHOW_MENU);
	}

}
