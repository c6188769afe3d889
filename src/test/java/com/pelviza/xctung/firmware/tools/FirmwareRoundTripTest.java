/*
 * Checks the firmware tools against the shipped description XB3-24_2012.xml. The description is
 * parsed, written with XMLFirmwareWriter and parsed again, and release notes are looked for beside
 * it. A profile is saved as XPRO, unpacked and applied to the unpacked description. MXI
 * definitions and a legacy .pro profile are converted. Profiles naming a missing setting or no
 * description are refused, range checks and cloning are tested, and each test writes its files in
 * its own temporary folder.
 */
package com.pelviza.xctung.firmware.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.FlashFirmwareAction;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeProfileSetting;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shipped firmware description is parsed, written and read back, and a profile for it is
 * saved as XPRO, loaded and applied to the firmware settings.
 */
class FirmwareRoundTripTest {

	private static final String DESCRIPTION = "XB3-24/XB3-24_2012.xml";

	@TempDir
	Path tmp;

	/**
	 * The description sits at radio_firmwares/XB3-24/XB3-24_2012.xml, so two parents up is
	 * radio_firmwares, the folder DESCRIPTION is relative to. The resource has to be a plain file
	 * on the classpath, not one inside an archive.
	 */
	private static File libraryDir() throws Exception {
		URL url = FirmwareRoundTripTest.class.getResource("/radio_firmwares/" + DESCRIPTION);
		return new File(url.toURI()).getParentFile().getParentFile();
	}

	@Test
	void writtenFirmwareReadsBackTheSame() throws Exception {
		XBeeFirmware fw = XMLFirmwareParser.getFirmwareFromFile(new File(libraryDir(), DESCRIPTION));
		assertEquals("2012", fw.getFirmwareVersion());
		assertEquals("0x42", fw.getHardwareVersion());
		// The lower-case "ch" finds the CH setting, as "ni" does at the profile step, so setting
		// lookup ignores case.
		assertEquals("C", fw.getAtSetting("ch").getDefaultValue());
		// The remote file system update reads the module's public key setting from it.
		assertNotNull(fw.getAtSetting("FK"));

		File written = tmp.resolve("copy.xml").toFile();
		XMLFirmwareWriter.writeXMLFirmware(fw, written);
		XBeeFirmware back = XMLFirmwareParser.getFirmwareFromFile(written);

		assertEquals(fw.getAtSettings().size(), back.getAtSettings().size());
		// Settings are compared by index, so the writer has to keep their order.
		for (int i = 0; i < fw.getAtSettings().size(); i++) {
			AbstractXBeeSetting setting = fw.getAtSettings().get(i);
			AbstractXBeeSetting copy = back.getAtSettings().get(i);
			assertEquals(setting.getType(), copy.getType(), setting.getName());
			assertEquals(setting.getDefaultValue(), copy.getDefaultValue(), setting.getName());
		}
		assertEquals(1, back.getConfigurationCommands().size());
		assertEquals("HV", back.getConfigurationCommands().get(0).getAtCommand());
	}

	@Test
	void releaseNotesAreFoundBesideTheDescriptionAPdfFirst() throws Exception {
		XBeeFirmware shipped = XMLFirmwareParser.getFirmwareFromFile(new File(libraryDir(), DESCRIPTION));
		assertTrue(shipped.getReleaseNotesFilePath().endsWith("XB3-24/XB3-24.txt"));

		File description = tmp.resolve("XB3-24_2012.xml").toFile();
		java.nio.file.Files.copy(new File(libraryDir(), DESCRIPTION).toPath(), description.toPath());
		File pdf = tmp.resolve("old.pdf").toFile();
		java.nio.file.Files.writeString(pdf.toPath(), "%PDF");
		// The PDF is older than new.txt, yet it is still the one chosen, so a PDF wins over a text
		// file.
		pdf.setLastModified(1000);
		java.nio.file.Files.writeString(tmp.resolve("new.txt"), "# notes");
		assertEquals(pdf.getPath(), XMLFirmwareParser.getFirmwareFromFile(description).getReleaseNotesFilePath());
	}

	@Test
	void savedProfileLoadsAndAppliesToTheFirmware() throws Exception {
		XBeeProfile profile = new XBeeProfile(DESCRIPTION);
		profile.setProfileVersion(1);
		profile.setFlashRadioFirmwareAction(FlashFirmwareAction.DONT_FLASH);
		profile.setShouldResetSettings(true);
		profile.addATSetting(new XBeeProfileSetting("CH", "14"));
		profile.addATSetting(new XBeeProfileSetting("NI", " node"));
		File xpro = tmp.resolve("p.xpro").toFile();
		// A null result means the profile was written without error.
		assertNull(ZIPProfileWriter.writeXPROProfile(profile, xpro, libraryDir().getPath()));

		// The profile is unpacked under "load", and its description sits in radio_fw with the same
		// relative path as in the library.
		XBeeProfile loaded = ZIPProfileParser.parseProfile(xpro.getPath(), tmp.resolve("load").toFile());
		assertEquals(DESCRIPTION, loaded.getFirmwareFile());
		assertTrue(loaded.shouldResetSettings());
		// The leading space of the NI value survives the save and load.
		assertEquals(" node", loaded.getATSetting("ni").getValue());

		XBeeFirmware fw = XMLFirmwareParser.getFirmwareFromFile(tmp.resolve("load/radio_fw/" + DESCRIPTION).toFile());
		ArrayList<AbstractXBeeSetting> settings = XBeeProfile.getATSettingsFromProfile(loaded, fw);
		assertEquals(2, settings.size());
		assertEquals("14", fw.getAtSetting("CH").getCurrentValue());
		// Applying the profile sets CH's current value to "14", while its XBee value stays at "C",
		// the description's default seen above.
		assertEquals("C", fw.getAtSetting("CH").getXBeeValue());
	}

	@Test
	void mxiDefinitionConvertsToXmlWithModemInfo() throws Exception {
		// Each line is a bracketed record, and the file ends with a newline from the trailing
		// empty string.
		java.nio.file.Files.writeString(tmp.resolve("fw.mxi"), String.join("\n",
				"[XB3-24][XB3-24][0x42][0][2012][0x00][0x800][0x00][XBee3 802.15.4 TH]",
				"[H][Networking][Change networking settings]",
				"[CH][0x0C][Channel][E;0x0B-0x1A][Operating channel.]",
				"[CE][0][Device Role][C;End Device;Coordinator][Coordinator or end device.]",
				"[HARDWARE_VERSION][HV][0][1][2]", ""));
		java.nio.file.Files.writeString(tmp.resolve("modem_fw.json"), "{\"modem_fw\": \"31.00.100\"}");
		// The XML is written beside the MXI as fw.xml, and the modem version is read from
		// modem_fw.json.
		MXIFirmwareParser.generateXMLFiles(tmp.toString(), false);

		XBeeFirmware fw = XMLFirmwareParser.getFirmwareFromFile(tmp.resolve("fw.xml").toFile());
		assertEquals("0x0B", ((com.pelviza.xctung.firmware.models.XBeeSettingNumber) fw.getAtSetting("CH")).getRanges().get(0).getRangeMin());
		assertEquals(2, ((com.pelviza.xctung.firmware.models.XBeeSettingCombo) fw.getAtSetting("CE")).getItems().size());
		assertEquals("HV", fw.getConfigurationCommands().get(0).getAtCommand());
		assertEquals("31.00.100", fw.getModemVersion());
		// The JSON file is removed once its version has been taken.
		assertFalse(tmp.resolve("modem_fw.json").toFile().exists());
	}

	@Test
	void mxiTextBufferSettingConvertsToXml() throws Exception {
		java.nio.file.Files.writeString(tmp.resolve("fw.mxi"), String.join("\n",
				"[XB3-24][XB3-24][0x42][0][2012][0x00][0x800][0x00][XBee3 802.15.4 TH]",
				"[H][Addressing][Change addressing settings]",
				"[::][0][20][][Node Label][S;0;20;ASCII][Label kept in the buffer.]", ""));
		MXIFirmwareParser.generateXMLFiles(tmp.toString(), false);

		XBeeFirmware fw = XMLFirmwareParser.getFirmwareFromFile(tmp.resolve("fw.xml").toFile());
		fw.fillContents();
		// fillContents is called before the first category's settings are read.
		AbstractXBeeSetting label = fw.getCategories().get(0).getSettings().get(0);
		assertTrue(label.isBufferSetting());
		assertEquals(20, label.getBytesNumber());
	}

	@Test
	void legacyProfileKeepsAValuePerNetwork() throws Exception {
		File pro = tmp.resolve("old.pro").toFile();
		// The first line names the MXI definition. The CH line before the "[1" line becomes value
		// 1, and the CH line after it becomes value 2.
		java.nio.file.Files.writeString(pro.toPath(), String.join("\n", "XB3-24_2012.mxi", "[A]CH=C", "[1", "[A]CH=D", "[D]NI=node", ""));
		XBeeProfile profile = MXIProfileParser.parseProfile(pro.getPath());
		// The profile names the .xml file matching the .mxi file named in the legacy profile.
		assertEquals("XB3-24_2012.xml", profile.getFirmwareFile());
		assertEquals("C", profile.getATSetting("CH").getValue(1));
		assertEquals("D", profile.getATSetting("CH").getValue(2));
		assertTrue(profile.getATSetting("NI").isCustomDevault());
	}

	@Test
	void profileSettingMissingFromTheFirmwareIsRefused() throws Exception {
		XBeeFirmware fw = XMLFirmwareParser.getFirmwareFromFile(new File(libraryDir(), DESCRIPTION));
		XBeeProfile profile = new XBeeProfile(DESCRIPTION);
		profile.addATSetting(new XBeeProfileSetting("ZZ", "1"));
		// Any profile setting without a matching setting in the firmware stops the whole
		// conversion.
		assertThrows(ParsingException.class, () -> XBeeProfile.getATSettingsFromProfile(profile, fw));
	}

	@Test
	void numberOutsideItsRangeIsInvalid() throws Exception {
		XBeeFirmware fw = XMLFirmwareParser.getFirmwareFromFile(new File(libraryDir(), DESCRIPTION));
		AbstractXBeeSetting channel = fw.getAtSetting("CH");
		// Values are hex text, so "1A" is the top of the range and "1B" is one above it.
		channel.setCurrentValue("1A");
		assertTrue(channel.validateSetting());
		channel.setCurrentValue("1B");
		assertFalse(channel.validateSetting());
		assertEquals("Value out of range. Valid range is [0xB - 0x1A].", channel.getValidationErrorMessage());
	}

	@Test
	void clonedFirmwareKeepsItsOwnValues() throws Exception {
		XBeeFirmware fw = XMLFirmwareParser.getFirmwareFromFile(new File(libraryDir(), DESCRIPTION));
		XBeeFirmware clone = fw.cloneFirmware();
		clone.getAtSetting("ID").setCurrentValue("1234");
		// "3332" is the original's untouched ID, so the clone's settings are separate objects with
		// their own values.
		assertEquals("3332", fw.getAtSetting("ID").getCurrentValue());
		assertNotNull(clone.getAtSetting("ID").getParentCategory());
		assertFalse(fw.getAtSetting("ID") == clone.getAtSetting("ID"));
	}

	@Test
	void profileWithoutDescriptionIsNoProfile() throws Exception {
		File xml = tmp.resolve("p.xml").toFile();
		// The XML has a profile with a version but no firmware description.
		java.nio.file.Files.writeString(xml.toPath(), "<data><profile><profile_version>1</profile_version></profile></data>");
		assertThrows(ParsingException.class, () -> XMLProfileParser.parseProfile(xml.getPath()));
	}
}
