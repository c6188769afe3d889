package com.pelviza.xctung.xbee.operations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.CellularAssociationIndication;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;
import com.pelviza.xctung.xbee.RadioModule;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IPreferencesListener;
import com.pelviza.xctung.xbee.models.CellularModemManager;
import com.pelviza.xctung.xbee.models.ModemFirmwareInstaller;
import com.pelviza.xctung.xbee.ui.operations.OperationProgressHandler;
import com.pelviza.xctung.xbee.ui.preferences.FirmwareUpdatePreferencesManager;
import com.pelviza.xctung.xbee.ui.preferences.PreferenceConstants;

/**
 * Updating a cellular module (the radio stand-in started as one, with an older modem): the radio
 * firmware through its bootloader, then the cellular modem firmware in API frames (FOAT).
 */
class CellularModemUpdateTest {

	private static final Path LIBRARY = Paths.get("006_firmware/src/main/resources/radio_firmwares/XB3-CELL");

	@TempDir
	Path tmp;

	private Process radio;
	private String port;
	private final StringBuilder errors = new StringBuilder();

	@BeforeEach
	void startRadio() throws Exception {
		port = tmp.resolve("ttyRADIO").toString();
		radio = RadioModule.start(port, 0, "--firmware", LIBRARY.resolve("XB3-CELL_3012.xml").toString(), "--modem", "SIM-MODEM-100");
		// The preferences the UI plug-in hands the add-on, over a plain store with its defaults.
		PreferenceStore store = new PreferenceStore();
		store.setDefault(PreferenceConstants.PREF_MODEM_FW_UPDATE_TIMEOUT, PreferenceConstants.DEFAULT_MODEM_FW_UPDATE_TIMEOUT);
		store.setDefault(PreferenceConstants.PREF_MODEM_INIT_TIME, PreferenceConstants.DEFAULT_MODEM_INIT_TIME);
		store.setDefault(PreferenceConstants.PREF_SHOW_WARNING_MODEM_FW_UPDATE, PreferenceConstants.DEFAULT_SHOW_WARNING_MODEM_FW_UPDATE);
		FirmwareUpdatePreferencesManager preferences = new FirmwareUpdatePreferencesManager(store);
		XBeeAddon.setPreferencesListener((IPreferencesListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IPreferencesListener.class}, (proxy, method, args) -> FirmwareUpdatePreferencesManager.class
						.getMethod(method.getName(), method.getParameterTypes()).invoke(preferences, args)));
	}

	@AfterEach
	void stopRadio() {
		XBeeAddon.setPreferencesListener(null);
		radio.destroy();
	}

	private XBeeDevice findModule() {
		return XBee.getXBeeDevice(port, new int[] {9600}, new int[] {8}, new int[] {0}, new int[] {1}, new int[] {0});
	}

	/** The library's description (changed as given), its modem image, and a radio image of firmware 3013. */
	private XBeeFirmware firmware(String from, String to) throws Exception {
		Path description = tmp.resolve("XB3-CELL_3012.xml");
		Files.writeString(description, Files.readString(LIBRARY.resolve("XB3-CELL_3012.xml")).replace(from, to));
		Files.copy(LIBRARY.resolve("fw_SIM-MODEM-200.bin"), tmp.resolve("fw_SIM-MODEM-200.bin"));
		Files.writeString(tmp.resolve("XB3-CELL_3012.gbl"), Files.readString(description).replace("fw_version=\"3012\"", "fw_version=\"3013\""));
		return XMLFirmwareParser.getFirmwareFromFile(description.toFile());
	}

	private boolean update(XBeeDevice device, XBeeFirmware firmware) {
		return new FirmwareUpdater(device, port, firmware, new OperationProgressHandler(new NullProgressMonitor()) {
			@Override
			public void openError(String title, String message) {
				errors.append(message);
			}
		}).updateLocalFirmware(false);
	}

	private String modemVersion(XBeeDevice device) {
		if (!device.isConnected())
			device.connect();
		try {
			return new String(HexUtils.hexStringToByteArray(device.readParameter("MV")));
		} finally {
			device.disconnect();
		}
	}

	@Test
	@Timeout(120)
	void theModemFirmwareFollowsTheRadioFirmware() throws Exception {
		assertTrue(update(findModule(), firmware("modem>", "modem>")), errors.toString());

		XBeeDevice device = findModule();
		assertEquals("3013", device.getFirmwareVersion());
		assertEquals("SIM-MODEM-200", modemVersion(device));
	}

	@Test
	@Timeout(60)
	void aModemUpdatedOnlyOverUsbIsRefusedHere() throws Exception {
		// The modem of this firmware takes its image over its own USB port alone, which the program offers on Windows only.
		XBeeFirmware firmware = firmware("modem>", "modem_usb>");

		XBeeDevice device = findModule();
		assertFalse(update(device, firmware));
		assertTrue(errors.toString().contains("can only be updated in Windows"), errors.toString());
		assertEquals("SIM-MODEM-100", modemVersion(device));
	}

	@Test
	void askingForTheModemImageOnAServerLeavesOtherDownloadsAlone() throws Exception {
		// An image on an FTP server is not asked by HTTP; asking an HTTP server keeps redirects on for every other download.
		XBeeFirmware firmware = firmware("modem>", "modem>");
		firmware.setModemURL("ftp://127.0.0.1:1/fw_SIM-MODEM-200.bin");
		assertFalse(new ModemFirmwareInstaller(firmware, null, null, null).isDownloadAvailable());
		firmware.setModemURL("http://127.0.0.1:1/fw_SIM-MODEM-200.bin");
		assertFalse(new ModemFirmwareInstaller(firmware, null, null, null).isDownloadAvailable());
		assertTrue(HttpURLConnection.getFollowRedirects());
	}

	@Test
	void theModemVersionsOfferedGoHighestFirst() throws Exception {
		// A modem version pattern offers each modem image beside the description, the newest (1000) first.
		XBeeFirmware firmware = firmware("<modem_version>SIM-MODEM-200", "<modem_version format=\"regex\">SIM-MODEM-[0-9]+");
		Files.copy(LIBRARY.resolve("fw_SIM-MODEM-200.bin"), tmp.resolve("fw_SIM-MODEM-1000.bin"));
		assertArrayEquals(new String[] {"SIM-MODEM-1000", "SIM-MODEM-200"}, XBeeAddon.getAvailableModemVersions(firmware, null));
	}

	@Test
	void aFileWithoutExtensionBesideTheDescriptionIsNoModemImage() throws Exception {
		XBeeFirmware firmware = firmware("<modem_version>SIM-MODEM-200", "<modem_version format=\"regex\">SIM-MODEM-[0-9]+");
		Files.writeString(tmp.resolve("README"), "notes");
		assertArrayEquals(new String[] {"SIM-MODEM-200"}, XBeeAddon.getAvailableModemVersions(firmware, null));
		// With no image beside, the name to download is looked for past the note (on the server, not connected here).
		Files.delete(tmp.resolve("fw_SIM-MODEM-200.bin"));
		assertNull(new CellularModemManager(firmware, null, null, null).getDownloadFileName());
	}

	@Test
	void theUsbDirectModeTurnsItsDeviceOptionBitAlone() throws Exception {
		// This module (an LTE-M one) keeps the USB direct mode in bit 2 of its device options; bit 7 is set too.
		XBeeFirmware firmware = firmware("0x4600", "0x4500");
		radio.destroy();
		port = tmp.resolve("ttyLTEM").toString();
		radio = RadioModule.start(port, 0, "--firmware", tmp.resolve("XB3-CELL_3012.xml").toString());
		XBeeDevice device = findModule();
		XBeeAddon.getXBeeConnectionsManager().connectDevice(device, "modem");
		try {
			XBeeConfiguration.setParameter(device, "DO", "81", null);
			assertTrue(new CellularModemManager(firmware, device, null, null).enableMode(CellularAssociationIndication.DIRECT_USB_MODE, true));
			assertEquals("85", XBeeConfiguration.readParameter(device, "DO", null));
		} finally {
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, "modem");
		}
	}
}
