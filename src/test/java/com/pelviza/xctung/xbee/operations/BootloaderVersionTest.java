/*
 * Checks how AbstractFirmwareUpdater turns the reported bootloader bytes into version numbers and
 * compares them with DESTRUCTIVE_BOOTLOADER_VERSION.
 */
package com.pelviza.xctung.xbee.operations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Comparing the bootloader a module reports with the one a firmware needs.
 */
class BootloaderVersionTest {

	@Test
	void reportedBytesAreReadUnsigned() {
		// 0x81 must become 129, not -127; null input gives null.
		assertArrayEquals(new int[] {1, 0x81, 8}, AbstractFirmwareUpdater.toBootloaderVersion(new byte[] {1, (byte) 0x81, 8}));
		assertNull(AbstractFirmwareUpdater.toBootloaderVersion(null));
	}

	@Test
	void firstDifferingComponentDecides() {
		int[] destructive = AbstractFirmwareUpdater.DESTRUCTIVE_BOOTLOADER_VERSION;
		// The results are 2 for {1,2,0}, 1 for {1,0,255}, where the larger last byte does not
		// count, 0 for {1,1,8} and -1 for a version with only two components.
		assertEquals(2, AbstractFirmwareUpdater.compareBootloaderVersions(destructive, new int[] {1, 2, 0}));
		assertEquals(1, AbstractFirmwareUpdater.compareBootloaderVersions(destructive,
				AbstractFirmwareUpdater.toBootloaderVersion(new byte[] {1, 0, (byte) 0xFF})));
		assertEquals(0, AbstractFirmwareUpdater.compareBootloaderVersions(destructive, new int[] {1, 1, 8}));
		assertEquals(-1, AbstractFirmwareUpdater.compareBootloaderVersions(destructive, new int[] {1, 1}));
	}
}
