/*
 * Checks the verification bytes, index bytes and scrambling that MemPage computes for each
 * transfer mode (0, 1 and 2) from its constructor arguments: page bytes, index, encrypt flag and
 * mode.
 */
package com.pelviza.xctung.xbee.models;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.pelviza.xctung.xbee.utils.ByteScrambler;

/**
 * Page index, verification and scrambling of the pages sent to the
 * bootloader in each transfer mode.
 */
class MemPageTest {

	/**
	 * The usual CRC check input "123456789", whose CRC-16/XMODEM value is 0x31C3.
	 */
	private static byte[] check() {
		return "123456789".getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	void xmodemModeUsesCrc16Ccitt() {
		MemPage page = new MemPage(check(), 3, false, 0);
		assertArrayEquals(new byte[] {0x31, (byte) 0xC3}, page.getPageVerification());
		// In mode 0 the index goes out as two big-endian bytes.
		assertArrayEquals(new byte[] {0x00, 0x03}, page.getIndexByteArray());
	}

	@Test
	void emberModeUsesOneByteIndexAndChecksumLessLength() {
		MemPage page = new MemPage(check(), 300, false, 1);
		// 0xFF - (0x1DD & 0xFF) = 0x22, less the 9 bytes = 0x19.
		assertArrayEquals(new byte[] {0x19}, page.getPageVerification());
		// 300 & 0xFF = 0x2C: this mode keeps only the low byte of the index.
		assertArrayEquals(new byte[] {0x2C}, page.getIndexByteArray());
	}

	@Test
	void proprietaryModeUsesCrc16With8005() {
		MemPage page = new MemPage(check(), 1, false, 2);
		assertArrayEquals(new byte[] {(byte) 0xFE, (byte) 0xE8}, page.getPageVerification());
		// Index 1 with a 9-byte page gives address 9.
		assertEquals(9, page.getPageAddress());
	}

	@Test
	void encryptedPagesDescrambleToTheBytesLessTheirPosition() {
		byte[] plain = check();
		// With encryption on, page, index and verification bytes are all scrambled, and each page
		// byte descrambles to its plain value minus its position.
		MemPage page = new MemPage(check(), 1, true, 2);
		byte[] sent = page.getPageBytes();
		for (int i = 0; i < plain.length; i++)
			assertEquals((byte) (plain[i] - i), ByteScrambler.descrambleByte(sent[i]));
		assertEquals(0x01, ByteScrambler.descrambleByte(page.getIndexByteArray()[1]));
		assertEquals((byte) 0xE8, ByteScrambler.descrambleByte(page.getPageVerification()[1]));
	}

	@Test
	void onlyAllErasedPagesAreEmpty() {
		// A single non-0xFF byte is enough to make a page non-empty.
		assertTrue(new MemPage(new byte[] {(byte) 0xFF, (byte) 0xFF}, 0, false, 0).isEmpty());
		assertFalse(new MemPage(new byte[] {(byte) 0xFF, 0x00}, 0, false, 0).isEmpty());
	}
}
