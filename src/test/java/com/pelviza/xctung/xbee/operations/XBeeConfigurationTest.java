/*
 * Exercises XBeeDeviceDiscovery and the static read and write helpers of XBeeConfiguration against
 * a radio module process on a unique path in the system temporary folder. Settings come from the
 * 2012 firmware description and are looked up by AT command; reads fill each setting's current
 * value from the module, and writes send the current values of the settings passed. The helpers
 * return null on success and a non-null result on failure, and their change flags are checked
 * after the calls. In the first test the device is held through the connections manager under one
 * name and released in a finally block.
 */
package com.pelviza.xctung.xbee.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;
import com.pelviza.xctung.xbee.RadioModule;
import com.pelviza.xctung.xbee.XBeeAddon;

/**
 * Finding the radio stand-in (stubs/radio-module) on its port and reading,
 * writing and restoring its settings, as the configuration view does.
 */
class XBeeConfigurationTest {

	private static final String FIRMWARE = "006_firmware/src/main/resources/radio_firmwares/XB3-24/XB3-24_2012.xml";

	private Process radio;
	private String port;

	@BeforeEach
	void startRadio() throws Exception {
		// nanoTime makes the folder name distinct per test, so each test's module gets its own
		// port path.
		File dir = new File(System.getProperty("java.io.tmpdir"), "addon-test-" + System.nanoTime());
		dir.mkdirs();
		port = new File(dir, "ttyRADIO").getPath();
		radio = RadioModule.start(port, 1);
	}

	@AfterEach
	void stopRadio() {
		radio.destroy();
	}

	/**
	 * A linear search by AT command that returns null when no setting matches, which makes the
	 * caller's next call on it throw.
	 */
	private static AbstractXBeeSetting setting(ArrayList<AbstractXBeeSetting> settings, String command) {
		for (AbstractXBeeSetting setting : settings)
			if (setting.getATCommand().equals(command))
				return setting;
		return null;
	}

	@Test
	void discoverReadWriteAndRestoreSettings() throws Exception {
		// The serial settings of the add-device wizard.
		XBeeDeviceDiscovery discovery = new XBeeDeviceDiscovery(port, "9600", "8", "None", "1", "None", false, null);
		ArrayList<XBeeDevice> found = discovery.discoverDevices();
		assertEquals(1, found.size());
		XBeeDevice device = found.get(0);
		// The stand-in's address is made from its link name (ttyRADIO).
		assertEquals("0011223344713301", device.getAddressString());

		XBeeAddon.getXBeeConnectionsManager().connectDevice(device, "settings");
		try {
			ArrayList<AbstractXBeeSetting> settings = XMLFirmwareParser.getFirmwareFromFile(new File(FIRMWARE)).getAtSettings();
			assertNull(XBeeConfiguration.readSettings(device, settings, null, true));
			assertEquals("LOCAL", setting(settings, "NI").getCurrentValue());
			// SL is the last eight hex digits of the 64-bit address checked above:
			// 0011223344713301 ends in 44713301.
			assertEquals("44713301", setting(settings, "SL").getCurrentValue());

			// Only NI and PL are passed to writeSettings; every other setting keeps the value just
			// read.
			ArrayList<AbstractXBeeSetting> changed = new ArrayList<AbstractXBeeSetting>();
			changed.add(setting(settings, "NI"));
			changed.add(setting(settings, "PL"));
			setting(settings, "NI").setCurrentValue("BENCH");
			setting(settings, "PL").setCurrentValue("2");
			assertNull(XBeeConfiguration.writeSettings(device, changed, null, true));
			// The test expects writing NI to raise this flag.
			assertTrue(XBeeConfiguration.nameChanged());

			// Clearing NI locally first shows that the next read refills it from the module.
			setting(settings, "NI").setCurrentValue("");
			assertNull(XBeeConfiguration.readSettings(device, settings, null, true));
			assertEquals("BENCH", setting(settings, "NI").getCurrentValue());
			assertEquals("2", setting(settings, "PL").getCurrentValue());

			// Restoring the defaults writes the default value of every changed setting.
			for (AbstractXBeeSetting setting : changed)
				setting.setCurrentValue(setting.getDefaultValue());
			assertNull(XBeeConfiguration.writeSettings(device, changed, null, true));
			assertNull(XBeeConfiguration.readSettings(device, settings, null, true));
			assertEquals(setting(settings, "PL").getDefaultValue(), setting(settings, "PL").getCurrentValue());
		} finally {
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, "settings");
		}
	}

	@Test
	void failedRemoteReadIsNotCountedAsRead() throws Exception {
		XBeeDevice local = new XBeeDeviceDiscovery(port, "9600", "8", "None", "1", "None", false, null).discoverDevices().get(0);
		// A remote module that no longer answers: each read fails with a transmit error.
		XBeeDevice gone = new XBeeDevice(local, new XBee64BitAddress("0013A20012345678"), null, "GONE");
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<AbstractXBeeSetting>();
		// One BD setting is enough: the check is that its failed read leaves portConfigChanged
		// false.
		settings.add(setting(XMLFirmwareParser.getFirmwareFromFile(new File(FIRMWARE)).getAtSettings(), "BD"));

		// A non-null result reports the failed read.
		assertNotNull(XBeeConfiguration.readSettings(gone, settings, null, true));
		assertFalse(XBeeConfiguration.portConfigChanged());
	}
}
