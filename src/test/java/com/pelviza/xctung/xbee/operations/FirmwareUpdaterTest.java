/*
 * Drives FirmwareUpdater and DeviceRecoverer against a radio module process that RadioModule.start
 * serves on a path inside a per-test temporary folder. Most tests copy the 2012 firmware
 * description into that folder and write a 20000-byte .gbl image beside it. They then run the
 * update through a progress handler whose monitor counts programming subtasks and whose error
 * dialog text is collected. Success is checked by finding the module again at 9600 baud and
 * reading its firmware version, and failure by the return value and the collected error text.
 */
package com.pelviza.xctung.xbee.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeePureJavaSerialPort;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;
import com.pelviza.xctung.xbee.RadioModule;
import com.pelviza.xctung.xbee.ui.operations.OperationProgressHandler;

/**
 * Updating the firmware of the radio stand-in (stubs/radio-module): programming
 * mode, its bootloader menu and the XMODEM upload of the image.
 */
class FirmwareUpdaterTest {

	/**
	 * The path is relative, so it resolves against the working directory, and the tests must run
	 * from the folder that holds 006_firmware.
	 */
	private static final String DESCRIPTION = "006_firmware/src/main/resources/radio_firmwares/XB3-24/XB3-24_2012.xml";

	@TempDir
	Path tmp;

	private Process radio;
	private String port;
	/**
	 * errors and pages start empty in each test because JUnit builds a new test instance per test
	 * method; pages holds one counter that the monitor in progress() increments.
	 */
	private final StringBuilder errors = new StringBuilder();
	private final int[] pages = new int[1];

	@BeforeEach
	void startRadio() throws Exception {
		// The port is a file path inside the temporary folder, so each test gets a port path of
		// its own.
		port = tmp.resolve("ttyRADIO").toString();
		radio = RadioModule.start(port, 0);
	}

	@AfterEach
	void stopRadio() {
		radio.destroy();
	}

	/** The description of the installed firmware beside an image; a valid image carries the description of version 2014. */
	private XBeeFirmware firmwareWithImage(boolean valid) throws Exception {
		Path description = tmp.resolve("XB3-24_2012.xml");
		Files.copy(Paths.get(DESCRIPTION), description);
		// A valid image is the description text with fw_version changed from 2012 to 2014; the
		// invalid one starts as no bytes. Arrays.copyOf pads either one with zero bytes to exactly
		// 20000, so the invalid image is 20000 zeros.
		byte[] image = Arrays.copyOf(valid ? new String(Files.readAllBytes(description), StandardCharsets.UTF_8)
				.replace("fw_version=\"2012\"", "fw_version=\"2014\"").getBytes(StandardCharsets.UTF_8) : new byte[0], 20000);
		// The image takes the description's base name with a .gbl extension and sits in the same
		// folder.
		Files.write(tmp.resolve("XB3-24_2012.gbl"), image);
		return XMLFirmwareParser.getFirmwareFromFile(description.toFile());
	}

	private XBeeDevice findModule() {
		return XBee.getXBeeDevice(port, new int[] {9600}, new int[] {8}, new int[] {0}, new int[] {1}, new int[] {0});
	}

	private OperationProgressHandler progress() {
		return new OperationProgressHandler(new NullProgressMonitor() {
			@Override
			public void subTask(String name) {
				// Only subtasks whose name starts with this text are counted, giving the page
				// count the first test checks.
				if (name.startsWith("Programming module"))
					pages[0]++;
			}
		}) {
			@Override
			public void openError(String title, String message) {
				// The message is kept instead of shown, so the assertions can test it and print it
				// on failure.
				errors.append(message);
			}
		};
	}

	@Test
	void theImageGoesToTheBootloaderPageByPage() throws Exception {
		XBeeFirmware firmware = firmwareWithImage(true);

		// The collected error text is the assertion message, so a failed update reports why.
		assertTrue(new FirmwareUpdater(findModule(), port, firmware, progress()).updateLocalFirmware(false), errors.toString());
		// 20000 bytes in 128-byte XMODEM blocks; the module then runs the new firmware.
		assertEquals(157, pages[0]);
		assertEquals("2014", findModule().getFirmwareVersion());
	}

	@Test
	void anImageForNoModuleIsRefused() throws Exception {
		XBeeFirmware firmware = firmwareWithImage(false);

		assertFalse(new FirmwareUpdater(findModule(), port, firmware, progress()).updateLocalFirmware(false));
		assertTrue(errors.toString().contains("Invalid firmware"), errors.toString());
	}

	@Test
	void aModuleLeftInItsBootloaderIsRecovered() throws Exception {
		XBeeFirmware firmware = firmwareWithImage(true);
		XBeeDevice device = findModule();
		device.connect();
		// After %P is written and the device released, the 9600-baud search no longer finds the
		// module, so findModule returns null; the 500 ms pause comes before that check.
		device.setParameter("%P", "5441");
		device.disconnect();
		Thread.sleep(500);
		assertNull(findModule());

		// The recovery tool has no device, only the port.
		assertTrue(new FirmwareUpdater(null, port, firmware, null).updateLocalFirmware(true));
		assertEquals("2014", findModule().getFirmwareVersion());
	}

	@Test
	void aPortThatCannotBeReopenedForTheBootloaderIsLeftAsItWas() {
		// The override makes every connect(int) call fail as a busy port; the test needs the plain
		// connect below to open the port without going through it.
		XBeePureJavaSerialPort serial = new XBeePureJavaSerialPort(port, new XBeeSerialPortParameters(9600, 8, 1, 0, 0)) {
			@Override
			public void connect(int attempts) {
				throw new XBeeException(XBeeException.PORT_ERROR, "Port busy");
			}
		};
		serial.connect();
		serial.setReadTimeout(250);

		// The recoverer gets a port that is already open; when it cannot reopen it, it must return
		// the error code and leave the port connected with its 250 read timeout unchanged.
		assertEquals(DeviceRecoverer.RETURN_CODE_ERROR, new DeviceRecoverer(serial, DeviceRecoverer.MODE_BOOTLOADER, null).recoverDevice());
		assertTrue(serial.isConnected());
		assertEquals(250, serial.getReadTimeout());
		serial.disconnect();
	}
}
