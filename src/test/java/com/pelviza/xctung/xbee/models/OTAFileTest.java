/*
 * Checks that OTAFile reads the little-endian header fields of an OTA image and splits the image
 * that follows into blocks.
 */
package com.pelviza.xctung.xbee.models;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xctung.firmware.exceptions.ParsingException;

/**
 * Reading the header and the image blocks of an OTA file sent over the air.
 */
class OTAFileTest {

	@TempDir
	Path tmp;

	/**
	 * Writes a 56-byte header (identifier, 0x0100, header length 56, 0, manufacturer 0x101E, 0,
	 * file version 0x1009, 2, a 32-byte zero field, total size), then 6 zero bytes, then
	 * imageBytes bytes counting 0, 1, 2….
	 */
	private Path otaFile(int identifier, int imageBytes) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(56 + 6 + imageBytes).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(identifier).putShort((short) 0x0100).putShort((short) 56).putShort((short) 0)
				.putShort((short) 0x101E).putShort((short) 0x0000).putInt(0x1009).putShort((short) 2);
		b.put(new byte[32]);
		b.putInt(56 + 6 + imageBytes);
		b.put(new byte[6]);
		for (int i = 0; i < imageBytes; i++)
			b.put((byte) i);
		Path file = tmp.resolve("XB3-24_1009.ota");
		Files.write(file, b.array());
		return file;
	}

	@Test
	void headerFieldsAndImageBlocksAreRead() throws Exception {
		OTAFile ota = new OTAFile(otaFile(OTAFile.FILE_IDENTIFIER, 100).toString());
		ota.parseFile();

		assertEquals(0x101E, ota.getManufacturerCode());
		assertEquals(0x1009, ota.getFileVersion());
		// 56 header bytes + 6 + 100 image bytes = 162.
		assertEquals(162, ota.getTotalImageSize());
		assertEquals(100, ota.getGBLSize());

		List<byte[]> blocks = ota.getBlocks();
		assertEquals(2, blocks.size());
		assertEquals(OTAFile.DEFAULT_BLOCK_SIZE, blocks.get(0).length);
		// 100 image bytes split as 64 + 36, so the second block starts with image byte 64.
		assertEquals(36, blocks.get(1).length);
		assertArrayEquals(new byte[] {64, 65}, new byte[] {blocks.get(1)[0], blocks.get(1)[1]});
	}

	@Test
	void aFileWithoutTheOtaTagIsRejected() throws Exception {
		OTAFile ota = new OTAFile(otaFile(0x12345678, 100).toString());
		assertThrows(ParsingException.class, ota::parseFile);
		// A missing file is rejected by the constructor itself, before any parsing.
		assertThrows(IllegalArgumentException.class, () -> new OTAFile(tmp.resolve("none.ota").toString()));
	}
}
