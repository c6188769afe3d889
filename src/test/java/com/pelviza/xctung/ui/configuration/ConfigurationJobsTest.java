/*
 * Drives the configuration view's jobs, through the code the view calls, against a radio module
 * that a Python script serves via RadioModule.start. startPlatform builds the firmware library
 * once in the install location: it copies the 2012 XB3-24 description and derives a 2014
 * description and an image from it. Before each test, addModule starts the module on a per-test
 * port, installs the plug-in objects, reads the library and adds and selects the local device.
 * stopRadio disconnects the selected device, stops the process and disposes every shell, so
 * windows do not carry over between tests.
 */
package com.pelviza.xctung.ui.configuration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.Section;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.FlashFirmwareAction;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.fixtures.RunningPlatform;
import com.pelviza.xctung.managers.ConfigurationPerspectiveManager;
import com.pelviza.xctung.managers.XBeeDevicesManager;
import com.pelviza.xctung.utils.ECDSAUtils;
import com.pelviza.xctung.ui.configuration.dialogs.FileSystemPublicKeyConfigDialog;
import com.pelviza.xctung.ui.tools.ProfileEditorDialog;
import com.pelviza.xctung.ui.views.XBeeConfigurationView;
import com.pelviza.xctung.ui.views.XBeeDevicesView;
import com.pelviza.xctung.wizards.CreateProfileWizard;
import com.pelviza.xctung.xbee.RadioModule;
import com.pelviza.xctung.xbee.ui.operations.XBeeConfigurationUI;

/**
 * Jobs of the configuration view on the module of the radio stand-in (stubs/radio-module), with
 * the firmware library in the install location: save a profile and load it back, update the
 * firmware, search a setting and load the defaults, through the code the view calls.
 */
class ConfigurationJobsTest {

	/**
	 * Only the XB3-24 2012 description is read from this source folder; the tests read everything
	 * else from the install library.
	 */
	private static final String LIBRARY = "006_firmware/src/main/resources/radio_firmwares";

	/**
	 * JUnit gives each test a new directory, which holds the port file and the saved profiles.
	 */
	@TempDir
	Path tmp;

	private Process radio;
	private String port;
	private XBeeDevicesManager manager;
	private XBeeDevice local;

	@BeforeAll
	static void startPlatform() throws Exception {
		// The library is the firmware folder under the directory that RunningPlatform.start
		// returns.
		File library = new File(RunningPlatform.start(), XctungPlugin.FOLDER_FIRMWARES);
		// The library holds the running version 2012 and a newer 2014 whose image carries its description.
		File family = new File(library, "XB3-24");
		family.mkdirs();
		String description = Files.readString(Paths.get(LIBRARY, "XB3-24/XB3-24_2012.xml"));
		Files.writeString(new File(family, "XB3-24_2012.xml").toPath(), description);
		// Only the version attribute differs, so the 2014 description lists the same settings as
		// the 2012 one.
		String newer = description.replace("fw_version=\"2012\"", "fw_version=\"2014\"");
		Files.writeString(new File(family, "XB3-24_2014.xml").toPath(), newer);
		// Arrays.copyOf pads the description's UTF-8 bytes with zeros up to 20000 bytes, or cuts
		// them there if the text is longer.
		Files.write(new File(family, "XB3-24_2014.gbl").toPath(), Arrays.copyOf(newer.getBytes(StandardCharsets.UTF_8), 20000));
		RunningPlatform.installImages();
	}

	@AfterAll
	static void stopPlatform() throws Exception {
		RunningPlatform.stop();
	}

	@BeforeEach
	void addModule() throws Exception {
		port = tmp.resolve("ttyRADIO").toString();
		// The port sits in the per-test temporary directory, so each test talks to its own module
		// process.
		radio = RadioModule.start(port, 3);
		// The program's window (its fonts are the dialogs' fonts).
		new Composite(new Shell(Display.getDefault()), SWT.NONE);
		// The plug-ins are not started here: their instances hand out the managers, preferences and fonts.
		XctungPlugin plugin = RunningPlatform.setPlugins();
		// The templates are read from the install location, which is how the 2014 description
		// written in startPlatform becomes known to the update test.
		plugin.getXBeeFirmwaresManager().readXBeeFirmwareTemplates(XctungPlugin.getFirmwaresDirPath(), false, null);
		manager = plugin.getXBeeDevicesManager();
		local = XBee.getXBeeDevice(port, new int[] {9600}, new int[] {8}, new int[] {0}, new int[] {1}, new int[] {0});
		manager.addLocalXBeeDevice(local);
		// The selected device is the one that stopRadio disconnects and that the firmware update
		// replaces.
		manager.selectLocalXBeeDevice(local);
	}

	@AfterEach
	void stopRadio() {
		// The selection is used instead of local because the update test swaps local for a
		// rediscovered object; manager is null if setup failed before it was assigned.
		XBeeDevice device = manager == null ? null : manager.getSelectedXBeeDevice();
		if (device != null && device.isConnected())
			device.disconnect();
		radio.destroy();
		// Disposes the shells the tests made and the one created in addModule.
		for (Shell shell : Display.getDefault().getShells())
			shell.dispose();
	}

	@Test
	void aSavedProfileRestoresTheModuleSetting() throws Exception {
		XBeeFirmware firmware = XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmware(local);
		AbstractXBeeSetting channel = firmware.getAtSetting("CH");
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<AbstractXBeeSetting>(List.of(channel));
		assertNull(XBeeConfigurationUI.readSettings(local, settings, new NullProgressMonitor(), true));
		// "C" is the channel the module holds before any write.
		assertEquals("C", channel.getCurrentValue());
		String profile = tmp.resolve("module.xpro").toString();
		// A profile holding only CH, with DONT_FLASH, is written to the temporary directory; true
		// means it was created.
		assertTrue(CreateProfileWizard.createProfile("", null, null, null, null, null, null, null, false, false,
				firmware, FlashFirmwareAction.DONT_FLASH, settings, profile));

		channel.setCurrentValue("11");
		// Changing the module to 11 gives the profile load something to undo.
		assertNull(XBeeConfigurationUI.writeSettings(local, settings, new NullProgressMonitor()));

		// Load profile: parse it, then write its settings as the configuration control does.
		XBeeProfile loaded = ProfileEditorDialog.promptAndParseProfile(profile);
		// The profile records its firmware by its path inside the library.
		assertEquals("XB3-24/XB3-24_2012.xml", loaded.getFirmwareFile());
		assertTrue(XctungPlugin.getDefault().getXBeeFirmwaresManager().isSameFirmwareVersion(local, loaded));
		// getATSettingsFromProfile turns the profile's entries into the firmware's setting
		// objects; null means the write had no error.
		assertNull(XBeeConfigurationUI.writeSettings(local, XBeeProfile.getATSettingsFromProfile(loaded, firmware), new NullProgressMonitor(), true, false));
		// Clearing the value first ensures that the "C" checked below comes from the module and
		// not from the write.
		channel.setCurrentValue("");
		assertNull(XBeeConfigurationUI.readSettings(local, settings, new NullProgressMonitor(), true));
		assertEquals("C", channel.getCurrentValue());
	}

	@Test
	void theFirmwareUpdateRediscoversTheModule() throws Exception {
		// This description exists only in the install library that startPlatform wrote.
		XBeeFirmware newer = XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmware(
				"XB3-24/XB3-24_2014.xml");
		assertNotNull(newer);

		// true means the update finished.
		assertTrue(XctungPlugin.getDefault().getUpdateFirmwareManager().updateFirmware(local, null, newer,
				"Updating radio firmware", null, false, false));
		// The list holds the module found again on its port, now running the new firmware.
		XBeeDevice updated = manager.getSelectedXBeeDevice();
		// The rediscovered object replaces the old entry instead of being added next to it, so the
		// list still has exactly one entry.
		assertSame(updated, manager.getLocalXbeeDevices().get(0));
		assertEquals(1, manager.getLocalXbeeDevices().size());
		assertEquals("2014", updated.getFirmwareVersion());
		// The new device is bound to the 2014 description rather than the 2012 one.
		assertEquals(newer, XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmware(updated));
	}

	@Test
	void theParameterSearchHighlightsTheSettingInItsCategory() {
		AbstractFirmwareConfigControl control = showConfiguration();

		XBeeSettingControl baudRate = settingControl(control, "BD");
		// Each setting control sits two levels below the Section of its category; categories start
		// collapsed.
		Section category = (Section) baudRate.getParent().getParent();
		assertFalse(category.isExpanded());
		// The search matches the AT command without regard to case: "bd" highlights BD and expands
		// its category, while "zz" matches nothing and removes the highlight.
		control.searchText.setText("bd");
		assertEquals(XBeeSettingControl.COLOR_HIGHLIGHT, baudRate.getBackground());
		assertTrue(category.isExpanded());
		control.searchText.setText("zz");
		assertFalse(XBeeSettingControl.COLOR_HIGHLIGHT.equals(baudRate.getBackground()));
	}

	@Test
	void defaultsReplaceTheValuesUntilWritten() {
		AbstractFirmwareConfigControl control = showConfiguration();
		AbstractXBeeSetting channel = settingControl(control, "CH").getXBeeSetting();
		channel.setCurrentValue("11");

		// Loading defaults replaces the in-memory value 11 with the setting's default, which here
		// equals the module's "C"; nothing is written.
		control.handleLoadDefaultSettingsPressed(true);
		assertEquals(channel.getDefaultValue(), channel.getCurrentValue());
		assertEquals("C", channel.getCurrentValue());
	}

	@Test
	void theDevicesListSortsTheRemoteModules() throws Exception {
		XBeeDevicesView view = new XBeeDevicesView();
		view.createComposite(new Shell(Display.getDefault()));
		LocalXBeeButtonsComposite list = view.getLocalButtonsComposite();
		list.addLocalButton(local);
		// The local button is added by hand; its remote composite gets one button for each
		// discovered remote below.
		RemoteXBeeButtonsComposite remotes = ((LocalXBeeButton) list.getLocalXBeeButtons().get(0)).getRemoteXBeeButtonsComposite();
		// local is connected only for the discovery and disconnected right after.
		local.connect();
		for (XBeeDevice remote : local.nodeDiscover(5000, true)) {
			manager.addRemoteXBeeDevice(local, remote);
			remotes.addRemoteButton(remote);
		}
		local.disconnect();
		// The last module found is renamed so that its name sorts first.
		XBeeDevice renamed = ((RemoteXBeeButton) remotes.getRemoteXBeeButtons().get(2)).getXBeeDevice();
		AbstractXBeeSetting name = XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmware(renamed).getAtSetting("NI");
		name.setCurrentValue("A-NODE");
		assertNull(XBeeConfigurationUI.writeSettings(renamed, new ArrayList<AbstractXBeeSetting>(List.of(name)), new NullProgressMonitor()));
		// Synchronizing after the write updates the node identifier to "A-NODE", which the name
		// sort then reads.
		manager.synchronizeModuleInformation(renamed, XBeeConfigurationUI.portConfigChanged(), XBeeConfigurationUI.modeChanged(),
				XBeeConfigurationUI.nameChanged(), XBeeConfigurationUI.fwVersionChanged(), XBeeConfigurationUI.deviceTypeChanged(),
				XBeeConfigurationUI.encryptionChanged());

		// Name order puts A-NODE first; MAC order restores the discovery order, which puts the
		// renamed module last, so the two orders differ.
		list.sortButtons(LocalXBeeButtonsComposite.SORT_ORDER_NAME);
		assertEquals("[A-NODE, REMOTE-1, REMOTE-2]", names(remotes));
		list.sortButtons(LocalXBeeButtonsComposite.SORT_ORDER_MAC);
		assertEquals("[REMOTE-1, REMOTE-2, A-NODE]", names(remotes));
	}

	@Test
	void closingARemoteModuleMenuLeavesTheWindowAnswering() throws Exception {
		XBeeDevicesView view = new XBeeDevicesView();
		Shell window = new Shell(Display.getDefault());
		view.createComposite(window);
		window.open();
		LocalXBeeButtonsComposite list = view.getLocalButtonsComposite();
		list.addLocalButton(local);
		RemoteXBeeButtonsComposite remotes = ((LocalXBeeButton) list.getLocalXBeeButtons().get(0)).getRemoteXBeeButtonsComposite();
		local.connect();
		XBeeDevice remote = local.nodeDiscover(5000, true).get(0);
		local.disconnect();
		manager.addRemoteXBeeDevice(local, remote);
		remotes.addRemoteButton(remote);
		final Menu[] menu = new Menu[1];
		// A display filter on SWT.Show captures the context menu when it appears, since the test
		// has no other handle on it.
		Display.getDefault().addFilter(SWT.Show, e -> {
			if (e.widget instanceof RemoteXBeeButtonContextMenu)
				menu[0] = (Menu) e.widget;
		});
		Event rightClick = new Event();
		// Button 3 is the right mouse button; a MouseUp on the button's content composite opens
		// the remote's menu.
		rightClick.button = 3;
		((RemoteXBeeButton) remotes.getRemoteXBeeButtons().get(0)).contentComposite.notifyListeners(SWT.MouseUp, rightClick);
		while (Display.getDefault().readAndDispatch()) ;
		assertNotNull(menu[0]);

		// The menu is closed, then disposed a moment later; the window answers meanwhile.
		menu[0].setVisible(false);
		// Dispatches events for up to 3 s until the menu is disposed and times each pass; sleeping
		// 10 ms when idle stops the loop from spinning.
		long longest = 0, end = System.currentTimeMillis() + 3000;
		while (!menu[0].isDisposed() && System.currentTimeMillis() < end) {
			long start = System.currentTimeMillis();
			if (!Display.getDefault().readAndDispatch())
				Thread.sleep(10);
			longest = Math.max(longest, System.currentTimeMillis() - start);
		}
		assertTrue(menu[0].isDisposed());
		// A single pass longer than 400 ms means the event loop was blocked while the menu was
		// closing.
		assertTrue(longest < 400, "the window hung " + longest + " ms");
	}

	@Test
	void removingTheShownRemoteModuleLeavesNoConfiguration() throws Exception {
		local.connect();
		XBeeDevice remote = local.nodeDiscover(5000, true).get(0);
		local.disconnect();
		manager.addRemoteXBeeDevice(local, remote);
		// The remote is added and selected before its firmware is loaded into the view.
		manager.selectRemoteXBeeDevice(local, remote);
		Shell window = new Shell(Display.getDefault());
		final XBeeConfigurationView view = new XBeeConfigurationView();
		view.createComposite(window);
		view.loadFirmware(XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmware(remote), false, false, null);
		assertTrue(view.isConfigurationControlOnTop());
		// The manager of the configuration perspective, with this view as its rendered part.
		manager.addXBeeDevicesListener(new ConfigurationPerspectiveManager() {
			@Override
			public XBeeConfigurationView getXBeeConfigurationView() {
				return view;
			}
		});

		manager.removeRemoteXBeeDevice(local, remote);
		// Removing the remote shown in the view takes its configuration control off the top.
		assertFalse(view.isConfigurationControlOnTop());
	}

	@Test
	void aLibraryUpdateRefreshesTheModuleCardsFromItsJob() throws Exception {
		XBeeDevicesView view = new XBeeDevicesView();
		view.createComposite(new Shell(Display.getDefault()));
		final LocalXBeeButtonsComposite list = view.getLocalButtonsComposite();
		list.addLocalButton(local);
		manager.addXBeeDevicesListener(new ConfigurationPerspectiveManager() {
			@Override
			public LocalXBeeButton getLocalButton(XBeeDevice device) {
				return (LocalXBeeButton) list.getLocalXBeeButtons().get(0);
			}
		});

		// The update jobs refresh the modules' firmware from their own thread.
		RunningPlatform.offTheDisplayThread(() -> {
			// The test passes when the refresh returns without throwing on a thread other than the
			// display thread.
			manager.refreshDevicesFirmware();
			return null;
		});
	}

	@Test
	void theRemoteFileSystemKeyIsReadThroughTheClosedLocalModule() throws Exception {
		local.connect();
		XBeeDevice remote = local.nodeDiscover(5000, true).get(0);
		local.disconnect();
		// The key is read through local after local has been disconnected; the result is only
		// checked for null.
		assertNotNull(FileSystemPublicKeyConfigDialog.readRemotePublicKey(remote));
	}

	@Test
	void theConfiguredFileSystemKeyReachesTheModuleAndAProfile() throws Exception {
		XBeeFirmware firmware = XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmware(local);
		// A newly generated key can only match on read-back if it was really written to the
		// module.
		String key = ECDSAUtils.getPublicKeyInHex(ECDSAUtils.generateKeys().getPublic());
		// Configure: the dialog holds the key of the chosen PEM file, then OK.
		FileSystemPublicKeyConfigDialog dialog = new FileSystemPublicKeyConfigDialog(new Shell(Display.getDefault()), local, firmware, false);
		// Sets the dialog's private publicKey field directly, in place of choosing a PEM file.
		RunningPlatform.set(FileSystemPublicKeyConfigDialog.class, dialog, "publicKey", key);
		// Without this, open would block until the dialog closed, and press could never run.
		dialog.setBlockOnOpen(false);
		dialog.open();
		press(dialog.getShell(), "OK");
		assertEquals(Window.OK, dialog.getReturnCode());

		AbstractXBeeSetting fk = firmware.getAtSetting("FK");
		fk.setCurrentValue("");
		assertNull(XBeeConfigurationUI.readSettings(local, new ArrayList<AbstractXBeeSetting>(List.of(fk)), new NullProgressMonitor(), true));
		// Compared as bytes, so differences in hex case or spacing between the two strings do not
		// matter.
		assertArrayEquals(HexUtils.hexStringToByteArray(key), HexUtils.hexStringToByteArray(fk.getCurrentValue()));
		// The FK entry of the key's button is kept in a profile.
		String profile = tmp.resolve("key.xpro").toString();
		assertTrue(CreateProfileWizard.createProfile("", null, null, null, null, null, null, null, false, false,
				firmware, FlashFirmwareAction.DONT_FLASH, List.of(fk), profile));
		// The profile returns the same FK value that was read from the module.
		assertEquals(fk.getCurrentValue(), ProfileEditorDialog.promptAndParseProfile(profile).getATSetting("FK").getValue(1));
	}

	@Test
	void theModuleIsTalkedToInTheWrittenMode() throws Exception {
		AbstractFirmwareConfigControl control = showConfiguration();
		XBeeFirmware firmware = XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmware(local);
		AbstractXBeeSetting mode = firmware.getAtSetting("AP");
		// Writing 2 to AP and then rebuilding the toolbar section should leave the device in
		// API_ESCAPE mode.
		mode.setCurrentValue("2");
		// Write: the settings, then the module's information as the control synchronizes it.
		assertNull(XBeeConfigurationUI.writeSettings(local, new ArrayList<AbstractXBeeSetting>(List.of(mode)), new NullProgressMonitor()));
		control.buildToolBarSection();
		assertEquals(XBeeMode.API_ESCAPE, local.getMode());
		// A successful read after the mode change shows the module is reached in the new mode.
		assertNull(XBeeConfigurationUI.readSettings(local, new ArrayList<AbstractXBeeSetting>(List.of(firmware.getAtSetting("CH"))), new NullProgressMonitor(), true));
	}

	private String names(RemoteXBeeButtonsComposite remotes) {
		List<String> names = new ArrayList<String>();
		// Collects node identifiers in the composite's current button order, which is the order
		// the sort checks see.
		for (Object button : remotes.getRemoteButtons())
			names.add(((RemoteXBeeButton) button).getXBeeDevice().getNodeIdentifier());
		return names.toString();
	}

	/** The configuration view with the firmware of the selected module, as the configuration perspective loads it. */
	private AbstractFirmwareConfigControl showConfiguration() {
		Shell window = new Shell(Display.getDefault());
		XBeeConfigurationView view = new XBeeConfigurationView();
		view.createComposite(window);
		window.setSize(800, 600);
		window.layout(true, true);
		view.loadFirmware(XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmware(local), false, false, null);
		// A null command makes find return the first control of that type.
		return (AbstractFirmwareConfigControl) find(window, AbstractFirmwareConfigControl.class, null);
	}

	/** Presses the button with the given text; the dialog may close with it. */
	private boolean press(Composite parent, String text) {
		// Searches depth-first and stops at the first button with a matching text.
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && text.equals(((Button) child).getText())) {
				// Fires Selection with an empty event; the dialog may close in response.
				child.notifyListeners(SWT.Selection, new Event());
				return true;
			}
			if (child instanceof Composite && press((Composite) child, text))
				return true;
		}
		return false;
	}

	private XBeeSettingControl settingControl(Composite parent, String command) {
		return (XBeeSettingControl) find(parent, XBeeSettingControl.class, command);
	}

	private Control find(Composite parent, Class<?> type, String command) {
		for (Control child : parent.getChildren()) {
			// With a non-null command, the child is cast to XBeeSettingControl, so a command is
			// given only when that is the type searched for.
			if (type.isInstance(child) && (command == null || command.equals(((XBeeSettingControl) child).getXBeeSetting().getATCommand())))
				return child;
			// A subtree that holds a match is searched twice: once to test it and once to return
			// the result.
			if (child instanceof Composite && find((Composite) child, type, command) != null)
				return find((Composite) child, type, command);
		}
		// Null when no child in the tree matches.
		return null;
	}
}
