package com.pelviza.xctung.ui.preferences;

import com.pelviza.xctung.ui.consoles.models.LineEnding;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Typed access to the consoles preferences (frame and line limits, AT line
 * ending) over one {@code IPreferenceStore}.
 */
public class ConsolesPreferencesManager {

	// Constants.
	public static final String PREF_API_LIMIT = "consolesAPILimit";
	public static final String PREF_AT_LIMIT = "consolesATLimit";
	public static final String PREF_AT_LINE_ENDING = "consolesATLineEnding";

	public static final int DEFAULT_API_LIMIT = 1000;
	public static final int DEFAULT_AT_LIMIT = 1000;
	public static final int DEFAULT_AT_LINE_ENDING = LineEnding.CR.getID();

	// Variables.
	private IPreferenceStore store;

	/**
	 * Class constructor. Instantiates a new {@code ConsolesPreferencesManager}
	 * using the specified preferences store, and registers the defaults.
	 * 
	 * @param store The preferences store.
	 */
	public ConsolesPreferencesManager(IPreferenceStore store) {
		this.store = store;
		store.setDefault(PREF_API_LIMIT, DEFAULT_API_LIMIT);
		store.setDefault(PREF_AT_LIMIT, DEFAULT_AT_LIMIT);
		store.setDefault(PREF_AT_LINE_ENDING, DEFAULT_AT_LINE_ENDING);
	}

	/**
	 * Returns the maximum number of frames kept by the API console.
	 */
	public int getConsolesAPILimitPreference() {
		return store.getInt(PREF_API_LIMIT);
	}

	/**
	 * Returns the maximum number of packets kept by the AT console.
	 */
	public int getConsolesATLimitPreference() {
		return store.getInt(PREF_AT_LIMIT);
	}

	/**
	 * Returns the line ending the AT console appends to each command.
	 */
	public LineEnding getConsolesATLineEndingPreference() {
		return LineEnding.get(store.getInt(PREF_AT_LINE_ENDING));
	}
}
