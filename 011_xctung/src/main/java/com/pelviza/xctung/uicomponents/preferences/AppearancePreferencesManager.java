/*
 * Reads and writes four appearance settings (text size, toolbar texts, small toolbars and menu
 * visibility) straight through the given preference store under fixed keys. Each setting has a
 * getter for its default and a getter for its current value.
 */
package com.pelviza.xctung.uicomponents.preferences;

import com.pelviza.xctung.uicomponents.customization.ApplicationCustomization;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Implementation of the interface that gets the application appearance preferences.
 */
public class AppearancePreferencesManager implements ApplicationCustomization {

	/**
	 * Every getter and setter calls this store, so a null store makes them throw
	 * NullPointerException.
	 */
	private IPreferenceStore store;

	/**
	 * Constructor:
	 * 
	 * @param store
	 *            The preferences store.
	 */
	public AppearancePreferencesManager(IPreferenceStore store) {
		this.store = store;
	}

	public IPreferenceStore getPreferenceStore() {
		return store;
	}

	public int getDefaultTextSizePreference() {
		// Reads only the registered default, ignoring any value the user has set.
		return store.getDefaultInt("fonts_size");
	}

	public boolean getDefaultShowTextsOnToolbarsPreference() {
		return store.getDefaultBoolean("toolbars_texts");
	}
	
	public boolean getDefaultMakeToolbarsSmallPreference() {
		return store.getDefaultBoolean("small_toolbars");
	}

	public boolean getDefaultShowMenuPreference() {
		return store.getDefaultBoolean("show_menu");
	}

	public int getTextSizePreference() {
		// Returns the user's value if one is set, otherwise the store's default for the key.
		return store.getInt("fonts_size");
	}

	public boolean getShowTextsOnToolbarsPreference() {
		return store.getBoolean("toolbars_texts");
	}

	public boolean getMakeToolbarsSmallPreference() {
		return store.getBoolean("small_toolbars");
	}

	public boolean getShowMenuPreference() {
		return store.getBoolean("show_menu");
	}

	public void setTextSizePreference(int value) {
		// Setters use the same keys as the getters, so a value written here is what
		// getTextSizePreference returns next.
		store.setValue("fonts_size", value);
	}

	public void setShowTextsOnToolbarsPreference(boolean value) {
		store.setValue("toolbars_texts", value);
	}

	public void setMakeToolbarsSmallPreference(boolean value) {
		store.setValue("small_toolbars", value);
	}

	public void setShowMenuPreference(boolean value) {
		store.setValue("show_menu", value);
	}

}
