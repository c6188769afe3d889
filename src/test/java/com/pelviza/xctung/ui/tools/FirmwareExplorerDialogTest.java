package com.pelviza.xctung.ui.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.fixtures.RunningPlatform;
import com.pelviza.xctung.ui.configuration.XBeeSettingControl;

/**
 * The firmware explorer as the Tools menu opens it, with no device, on the firmware library that
 * ships with the program: every family is listed, and a chosen firmware shows its settings.
 */
class FirmwareExplorerDialogTest {

	@BeforeAll
	static void startPlatform() throws Exception {
		// The progress dialog that loads a firmware animates the images of the images bundle.
		RunningPlatform.start();
		RunningPlatform.installImages();
	}

	@AfterAll
	static void stopPlatform() throws Exception {
		RunningPlatform.stop();
	}

	@BeforeEach
	void readLibrary() throws Exception {
		// The plug-ins are not started here: their instances hand out the managers and the fonts.
		RunningPlatform.set(XctungPlugin.class, null, "instance", new XctungPlugin());
		RunningPlatform.setComponentsPlugin();
		XctungPlugin.getDefault().getXBeeFirmwaresManager().readXBeeFirmwareTemplates("006_firmware/src/main/resources/radio_firmwares", false, null);
	}

	@Test
	void aChosenFirmwareOfTheLibraryShowsItsSettings() throws Exception {
		final List<String> settings = new ArrayList<String>();
		ToolFixture.whileOpen(() -> XctungPlugin.getDefault().getToolsManager().openFirmwareExplorer(),
				FirmwareExplorerDialog.class, dialog -> {
			List<org.eclipse.swt.widgets.List> lists = new ArrayList<org.eclipse.swt.widgets.List>();
			for (Control control : ToolFixture.controls(dialog.getShell()))
				if (control instanceof org.eclipse.swt.widgets.List)
					lists.add((org.eclipse.swt.widgets.List)control);
			org.eclipse.swt.widgets.List families = lists.get(0), functions = lists.get(1), versions = lists.get(2);
			// Every family of the library; the first is chosen, its function sets listed, none chosen yet.
			assertEquals(List.of("XB3-24", "XB3-CELL"), Arrays.asList(families.getItems()));
			assertEquals(List.of("XB3-24"), Arrays.asList(families.getSelection()));
			assertEquals(List.of("XBee3 802.15.4 TH"), Arrays.asList(functions.getItems()));
			assertEquals(0, versions.getItemCount());
			assertEquals(0, settingControls(dialog.getShell()).size());

			choose(functions, 0);
			assertEquals(List.of("2012 (Newest)"), Arrays.asList(versions.getItems()));
			choose(versions, 0);
			for (XBeeSettingControl control : settingControls(dialog.getShell()))
				settings.add(control.getXBeeSetting().getATCommand() + "=" + control.getXBeeSetting().getCurrentValue());
		});

		// The settings of XB3-24 2012, with their default values.
		assertEquals(33, settings.size());
		assertEquals("CH=C", settings.get(0));
	}

	/**
	 * Chooses the given item of the list, as a click does.
	 */
	private static void choose(org.eclipse.swt.widgets.List list, int index) {
		list.select(index);
		list.notifyListeners(SWT.Selection, null);
	}

	/**
	 * Returns the setting controls shown under the given control.
	 */
	private static List<XBeeSettingControl> settingControls(Control control) {
		List<XBeeSettingControl> shown = new ArrayList<XBeeSettingControl>();
		for (Control child : ToolFixture.controls(control))
			if (child instanceof XBeeSettingControl)
				shown.add((XBeeSettingControl)child);
		return shown;
	}
}
