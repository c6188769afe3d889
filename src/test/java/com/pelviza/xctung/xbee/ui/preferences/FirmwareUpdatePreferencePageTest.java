/*
 * Builds the firmware update preference page in a plain shell and checks its three timeout fields
 * against one PreferenceStore that replacement UIComponentsPlugin and XBeePluginUI instances both
 * return. The replacements are put into each plugin's static plugin field by reflection before
 * XBeePreferencesInitializer writes the defaults. The page then rejects one edit, accepts another
 * and stores it with performOk. The stored value is read back through XBeePluginUI.getDefault(),
 * and the XBeePluginUI field is cleared again in a finally block.
 */
package com.pelviza.xctung.xbee.ui.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;

/**
 * The firmware update preference page: the timeouts it checks and stores, which the remote and
 * cellular modem updates read back through the UI plug-in's preferences.
 */
class FirmwareUpdatePreferencePageTest {

	/**
	 * Walks depth-first in child order, so the fields come out in the order the page lays them
	 * out; the assertions pick them by that index.
	 */
	private static void texts(Control[] controls, List<Text> texts) {
		for (Control control : controls) {
			if (control instanceof Text)
				texts.add((Text) control);
			if (control instanceof Composite)
				texts(((Composite) control).getChildren(), texts);
		}
	}

	@Test
	void theTimeoutsAreCheckedAndStored() throws Exception {
		Display display = Display.getDefault();
		// The UI plug-ins are not started here: their instances only hand out fonts and a plain store.
		final PreferenceStore store = new PreferenceStore();
		store.setValue("fonts_size", 100);
		Field instance = UIComponentsPlugin.class.getDeclaredField("plugin");
		instance.setAccessible(true);
		UIComponentsPlugin components = new UIComponentsPlugin() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return store;
			}
		};
		// The default font name is the name in the first font data of the display's system font.
		components.setDefaultFontName(display.getSystemFont().getFontData()[0].getName());
		instance.set(null, components);
		Field plugin = XBeePluginUI.class.getDeclaredField("plugin");
		plugin.setAccessible(true);
		plugin.set(null, new XBeePluginUI() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return store;
			}
		});
		Shell shell = new Shell(display);
		try {
			// Writes the defaults that the fields show next, so it runs after both plugin
			// instances are in place.
			new XBeePreferencesInitializer().initializeDefaultPreferences();
			checkAndStore(shell);
		} finally {
			shell.dispose();
			plugin.set(null, null);
		}
	}

	private void checkAndStore(Shell shell) {
		FirmwareUpdatePreferencePage page = new FirmwareUpdatePreferencePage();
		page.createControl(shell);
		List<Text> texts = new ArrayList<Text>();
		texts(shell.getChildren(), texts);
		// Remote update timeout, modem update timeout, modem initialization time: the defaults.
		assertEquals("20000", texts.get(0).getText());
		assertEquals("120000", texts.get(1).getText());
		assertEquals("60000", texts.get(2).getText());

		texts.get(1).setText("400");
		// 400 is below the modem timeout's minimum of 500, so the page becomes invalid and its
		// message names that field.
		assertFalse(page.isValid());
		assertEquals("Cellular modem firmware update timeout cannot be less than 500.", page.getErrorMessage());
		texts.get(1).setText("90000");
		assertTrue(page.isValid());
		// performOk returns true and stores the 90000 now in the field, which the next assertion
		// reads back.
		assertTrue(page.performOk());
		assertEquals(90000, XBeePluginUI.getDefault().getFirmwareUpdatePreferencesManager().getModemFWUpdateTimeoutPreference());
	}
}
