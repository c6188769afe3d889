package com.pelviza.xctung.xbee.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;
import com.pelviza.xctung.xbee.ui.operations.OperationProgressHandler;

/**
 * Updating the firmware of the radio stand-in (stubs/radio-module): programming
 * mode, its bootloader menu and the XMODEM upload of the image.
 */
class FirmwareUpdaterTest {

	@TempDir
	Path tmp;

	private Process radio;
	private String port;

	@BeforeEach
	void startRadio() throws Exception {
		port = tmp.resolve("ttyRADIO").toString();
		radio = new ProcessBuilder("python3", "stubs/radio-module/radio_module.py", "--link", port, "--remotes", "0")
				.redirectErrorStream(true).start();
		for (int i = 0; i < 50 && !Files.exists(Paths.get(port)); i++)
			Thread.sleep(100);
	}

	@AfterEach
	void stopRadio() {
		radio.destroy();
	}

	@Test
	void theImageGoesToTheBootloaderPageByPage() throws Exception {
		Path description = tmp.resolve("XB3-24_2012.xml");
		Files.copy(Paths.get("006_firmware/src/main/resources/radio_firmwares/XB3-24/XB3-24_2012.xml"), description);
		byte[] image = new byte[20000];
		new Random(3).nextBytes(image);
		Files.write(tmp.resolve("XB3-24_2012.gbl"), image);
		XBeeFirmware firmware = XMLFirmwareParser.getFirmwareFromFile(description.toFile());
		XBeeDevice device = XBee.getXBeeDevice(port, new int[] {9600}, new int[] {8}, new int[] {0}, new int[] {1}, new int[] {0});

		final int[] pages = new int[1];
		FirmwareUpdater updater = new FirmwareUpdater(device, port, firmware, new OperationProgressHandler(new NullProgressMonitor() {
			@Override
			public void subTask(String name) {
				if (name.startsWith("Programming module"))
					pages[0]++;
			}
		}));

		assertTrue(updater.updateLocalFirmware(false));
		// 20000 bytes in 128-byte XMODEM blocks.
		assertEquals(157, pages[0]);
	}
}
