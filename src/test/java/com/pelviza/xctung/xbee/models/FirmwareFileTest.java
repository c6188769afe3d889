/*
 * Checks how FirmwareFile reads a firmware image into fixed-size MemPage objects: hex records,
 * S-records and raw binary images. The tests pass true as the second constructor argument for
 * record files and false for the binary, with the page size fourth and a transfer mode number
 * fifth. Bytes that no record writes read back as 0xFF.
 */
package com.pelviza.xctung.xbee.models;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xctung.xbee.exceptions.FirmwareUpdateException;
import com.pelviza.xctung.xbee.utils.CRC16;

/**
 * Reading firmware images into the memory pages that the local and remote
 * updates send.
 */
class FirmwareFileTest {

	@TempDir
	Path tmp;

	/**
	 * Writes the ASCII text into the per-test temporary directory and returns its path for
	 * FirmwareFile.
	 */
	private String write(String name, String content) throws Exception {
		Path file = tmp.resolve(name);
		Files.write(file, content.getBytes(StandardCharsets.US_ASCII));
		return file.toString();
	}

	@Test
	void hexRecordsLandAtTheirAddressesAfterAnExtendedLinearAddress() throws Exception {
		// Base 0x0001 0000, data 01 02 at 0x0010 and AA at 0x0041, 32-byte pages.
		String path = write("fw.ehx2",
				":020000040001F9\n"
				+ ":020010000102EB\n"
				+ ":01004100AA14\n"
				+ ":00000001FF\n");
		ArrayList<MemPage> pages = new FirmwareFile(path, true, false, 32, 2).getMemPages();

		// Pages 0x10000/32 = 2048 to 0x10041/32 = 2050; the gap page 2049 is erased.
		assertEquals(3, pages.size());
		assertEquals(2048, pages.get(0).getIndex());
		// 0x10010 % 32 = 16, so the first data record starts at byte 16 of page 2048; byte 0 was
		// never written and keeps 0xFF.
		assertEquals(0x01, pages.get(0).getPageBytes()[16]);
		assertEquals(0x02, pages.get(0).getPageBytes()[17]);
		assertEquals((byte) 0xFF, pages.get(0).getPageBytes()[0]);
		assertTrue(pages.get(1).isEmpty());
		// 0x10041 % 32 = 1, so 0xAA is byte 1 of page 2050.
		assertEquals((byte) 0xAA, pages.get(2).getPageBytes()[1]);

		// Dropping the all-0xFF page 2049 leaves two pages, so the second kept page is 2050.
		ArrayList<MemPage> notEmpty = new FirmwareFile(path, true, false, 32, 2).getNotEmptyMemPages();
		assertEquals(2, notEmpty.size());
		assertEquals(2050, notEmpty.get(1).getIndex());
	}

	@Test
	void sRecordDataIsPlacedAndHeaderSkipped() throws Exception {
		// The S0 header carries no image data; the S1 record at 16-bit address 0x0004 puts A1 B2
		// at bytes 4 and 5 of the single 8-byte page 0.
		String path = write("fw.srec",
				"S00600004844521B\n"
				+ "S1050004A1B2A3\n"
				+ "S9030000FC\n");
		ArrayList<MemPage> pages = new FirmwareFile(path, true, false, 8, 0).getMemPages();

		assertEquals(1, pages.size());
		assertEquals((byte) 0xA1, pages.get(0).getPageBytes()[4]);
		assertEquals((byte) 0xB2, pages.get(0).getPageBytes()[5]);
	}

	@Test
	void binaryImageIsSplitFromItsStartAndTheLastPagePadded() throws Exception {
		Path file = tmp.resolve("fw.gbl");
		byte[] image = new byte[300];
		for (int i = 0; i < image.length; i++)
			image[i] = (byte) (i % 251);
		Files.write(file, image);

		// 300 bytes at 128 a page split as 128, 128 and 44, so there are three pages and the last
		// is filled up with 0xFF.
		ArrayList<MemPage> pages = new FirmwareFile(file.toString(), false, false, 128, 0).getMemPages();

		assertEquals(3, pages.size());
		assertEquals(2, pages.get(2).getIndex());
		// Page 2 starts at image byte 256, whose value is 256 % 251 = 5.
		assertEquals((byte) (256 % 251), pages.get(2).getPageBytes()[0]);
		assertEquals((byte) 0xFF, pages.get(2).getPageBytes()[127]);
		// XMODEM pages carry the CRC-16 of their bytes.
		CRC16 crc = new CRC16(0x1021);
		crc.update(pages.get(1).getPageBytes());
		assertArrayEquals(crc.getCRC(), pages.get(1).getPageVerification());
	}

	@Test
	void aLineThatIsNoRecordFailsTheUpdate() throws Exception {
		// The first line is a valid record, so the error must name the second line.
		String path = write("bad.ehx2", ":020010000102EB\nnot a record\n");
		FirmwareUpdateException e = assertThrows(FirmwareUpdateException.class,
				() -> new FirmwareFile(path, true, false, 32, 2).getMemPages());
		assertTrue(e.getMessage().contains("line 2"));
	}

	@Test
	void aMissingFileFailsTheUpdate() {
		// A file that does not exist must surface as the update's own exception type.
		assertThrows(FirmwareUpdateException.class,
				() -> new FirmwareFile(tmp.resolve("none.gbl").toString(), false, false, 128, 0).getMemPages());
	}
}
