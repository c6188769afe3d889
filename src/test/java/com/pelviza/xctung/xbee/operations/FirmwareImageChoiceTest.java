package com.pelviza.xctung.xbee.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.models.FirmwareFile;

/**
 * Which image file a local firmware update sends, and in which transfer mode
 * and pages.
 */
class FirmwareImageChoiceTest {

	@TempDir
	Path tmp;

	private FirmwareUpdater updater(String binaryPath) {
		XBeeFirmware firmware = new XBeeFirmware("XB3-24", "Radio module", "0x42", "1", "2012",
				"0x0", "0x800", "0x0", "0");
		firmware.setBinaryFilePath(binaryPath);
		return new FirmwareUpdater(null, "/dev/null", firmware, null);
	}

	@Test
	void gblWinsAndAppOnlyImageIsTakenWithoutBootloaderUpdate() throws Exception {
		String base = tmp.resolve("XB3-24_2012").toString();
		FirmwareUpdater updater = updater(base);

		assertEquals(base + ".ehx2", updater.getFWBinaryFile(true, -1));
		assertEquals(base + ".ebin", updater.getFWBinaryFile(false, 1000));

		Files.write(new File(base + ".gbl").toPath(), new byte[300]);
		assertEquals(base + ".gbl", updater.getFWBinaryFile(false, 1000));
		Files.write(new File(base + ".apponly.gbl").toPath(), new byte[200]);
		assertEquals(base + ".apponly.gbl", updater.getFWBinaryFile(true, -1));
		// A .gbl always goes by XMODEM.
		assertEquals(0, updater.getFWTransferMode(base + ".gbl", false));
	}

	@Test
	void xmodemImagePagesAreXmodemBlocks() throws Exception {
		String base = tmp.resolve("XB3-24_2012").toString();
		Files.write(new File(base + ".gbl").toPath(), new byte[300]);
		FirmwareUpdater updater = updater(base);

		FirmwareFile image = updater.getFWFile(base + ".gbl", 0, true);
		// 128 bytes a page, not the 0x800 of the flash, the last one padded.
		assertEquals(3, updater.getFWMemPages(image, 0).size());
		assertEquals(128, image.getMemPages().get(0).getPageBytes().length);
		// The page protocol sends flash pages.
		assertEquals(1, updater.getFWFile(base + ".gbl", 2, false).getMemPages().size());
	}
}
