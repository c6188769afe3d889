/*
 * Stand-in for the settings store of org.eclipse.tm.terminal.view.ui, which no registry here
 * serves. It keeps the terminal connector settings in memory; only the members the program
 * calls are here.
 */
package org.eclipse.tm.terminal.view.ui.internal;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.tm.internal.terminal.provisional.api.ISettingsStore;

/**
 * Settings store kept in memory.
 */
@SuppressWarnings("restriction")
public class SettingsStore implements ISettingsStore {

	// Variables.
	private final Map<String, String> settings = new HashMap<String, String>();

	@Override
	public String get(String key) {
		return settings.get(key);
	}

	@Override
	public String get(String key, String defaultValue) {
		String value = settings.get(key);
		return value == null ? defaultValue : value;
	}

	@Override
	public void put(String key, String value) {
		settings.put(key, value);
	}
}
