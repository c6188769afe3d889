/*
 * Checks the byte layout of the OTA upgrade cluster frames: parsing requests from their payload
 * bytes and building a response that parses back.
 */
package com.pelviza.xctung.xbee.models.xbee3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.pelviza.xctung.firmware.exceptions.ParsingException;

/**
 * OTA upgrade cluster frames that the over-the-air update exchanges with a
 * remote module: requests parsed from the module, responses built for it.
 */
class OTAClusterFramesTest {

	@Test
	void imageBlockRequestIsParsedLittleEndian() throws Exception {
		// Frame control 0x01, sequence 0x22, command 0x03, field control 0, manufacturer 1E 10,
		// image type 0, version 0A 10 00 00, offset 80 01 00 00 and max size 0x40, each read least
		// significant byte first.
		byte[] payload = {0x01, 0x22, 0x03, 0x00, 0x1E, 0x10, 0x00, 0x00,
				0x0A, 0x10, 0x00, 0x00, (byte) 0x80, 0x01, 0x00, 0x00, 0x40};
		ImageBlockReqZCL request = ImageBlockReqZCL.parsePayload(payload);

		assertEquals(0x22, request.getSequenceNumber());
		assertEquals(0x101E, request.getManufacturerId());
		assertEquals(0x100A, request.getFirmwareFileVersion());
		assertEquals(0x180, request.getFileOffset());
		assertEquals(0x40, request.getMaxDataSize());
	}

	@Test
	void aFrameOfAnotherCommandIsRejected() {
		// Identical except that the command byte is 0x01; a 3-byte payload is rejected too.
		byte[] payload = {0x01, 0x22, 0x01, 0x00, 0x1E, 0x10, 0x00, 0x00,
				0x0A, 0x10, 0x00, 0x00, (byte) 0x80, 0x01, 0x00, 0x00, 0x40};
		assertThrows(ParsingException.class, () -> ImageBlockReqZCL.parsePayload(payload));
		assertThrows(ParsingException.class, () -> ImageBlockReqZCL.parsePayload(new byte[3]));
	}

	@Test
	void queryNextImageRequestWithTheHardwareVersionIsParsed() throws Exception {
		// Field control 0x01 here comes with the trailing hardware version 42 00, read as 0x42.
		byte[] payload = {0x01, 0x07, 0x01, 0x01, 0x1E, 0x10, 0x00, 0x00,
				0x0A, 0x10, 0x00, 0x00, 0x42, 0x00};
		QueryNextImageReqZCL request = QueryNextImageReqZCL.parsePayload(payload);

		assertEquals(0x07, request.getSequenceNumber());
		assertEquals(0x42, request.getHardwareVersion());
	}

	@Test
	void imageBlockResponseCarriesTheDataAtItsOffset() throws Exception {
		// The built frame has frame control 0x19, command 0x05, status 0, then the fields
		// little-endian, a length byte 0x02 and the data.
		ImageBlockRespZCL response = new ImageBlockRespZCL(0x22, 0x00, (short) 0x101E, (short) 0x0000,
				0x100A, 0x180, new byte[] {0x11, 0x22});
		byte[] frame = response.toByteArray();

		assertArrayEquals(new byte[] {0x19, 0x22, 0x05, 0x00, 0x1E, 0x10, 0x00, 0x00,
				0x0A, 0x10, 0x00, 0x00, (byte) 0x80, 0x01, 0x00, 0x00, 0x02, 0x11, 0x22}, frame);
		assertEquals(0x180, ImageBlockRespZCL.parsePayload(frame).getFileOffset());
	}
}
