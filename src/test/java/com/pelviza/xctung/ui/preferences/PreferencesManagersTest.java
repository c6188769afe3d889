/*
 * Builds each preferences manager on an in-memory PreferenceStore. Values set through one manager
 * are read back through a new manager on the same store, which shows they are written to the store
 * rather than held only by the instance. The add-module and serial console managers share one
 * store but read separate keys. GeneralPreferencesPage.validate takes a guard time and a command
 * mode character. It returns null when both are valid, otherwise a message.
 */
package com.pelviza.xctung.ui.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.Test;

/**
 * Defaults, storage and validation of the preferences the wizards and the
 * General page use.
 */
class PreferencesManagersTest {

	@Test
	void discoverySettingsKeepTheirListsAndDefaults() {
		PreferenceStore store = new PreferenceStore();
		DiscoverModulesPreferencesManager manager = new DiscoverModulesPreferencesManager(store);
		// These are the defaults before anything is stored: two baud rates and no ports.
		assertEquals(Arrays.asList("9600", "115200"), manager.getBaudRates());
		assertTrue(manager.getPorts().isEmpty());

		manager.setPorts(new ArrayList<String>(Arrays.asList("/dev/ttyUSB0", "COM3")));
		manager.setFlowControl(new ArrayList<String>(Arrays.asList("None", "Xon/Xoff")));
		// A new manager over the same store can only see the lists if they were written to the
		// store.
		DiscoverModulesPreferencesManager reread = new DiscoverModulesPreferencesManager(store);
		assertEquals(Arrays.asList("/dev/ttyUSB0", "COM3"), reread.getPorts());
		assertEquals(Arrays.asList("None", "Xon/Xoff"), reread.getFlowControl());
		// The lists handed out are edited by the wizard pages.
		reread.getPorts().add("COM4");
	}

	@Test
	void addModuleAndSerialConsoleKeepSeparateSettings() {
		PreferenceStore store = new PreferenceStore();
		AddModulePreferencesManager addModule = new AddModulePreferencesManager(store);
		SerialConsolePreferencesManager console = new SerialConsolePreferencesManager(store);
		assertEquals("9600", addModule.getBaudRate());
		assertFalse(addModule.getIsProgrammable());
		addModule.setBaudRate("115200");
		addModule.setIsProgrammable(true);
		// The console's baud rate stays at its default after the add-module change, so the two
		// managers use different keys.
		assertEquals("9600", console.getBaudRate());
		assertEquals("115200", new AddModulePreferencesManager(store).getBaudRate());
		assertTrue(new AddModulePreferencesManager(store).getIsProgrammable());
	}

	@Test
	void generalPageAcceptsOnlyValidValues() {
		assertNull(GeneralPreferencesPage.validate("1000", "+"));
		// A zero guard time and a non-numeric one like "1s" get the same message; an empty
		// character is refused separately.
		assertEquals("The guard time must be a positive number of milliseconds.", GeneralPreferencesPage.validate("0", "+"));
		assertEquals("The guard time must be a positive number of milliseconds.", GeneralPreferencesPage.validate("1s", "+"));
		assertEquals("The command mode character must be a single character.", GeneralPreferencesPage.validate("1000", ""));
	}
}
