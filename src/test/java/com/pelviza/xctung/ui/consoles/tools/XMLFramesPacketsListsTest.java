/*
 * Saves lists with XMLFramesPacketsWriter into temporary files and reads them back with
 * XMLFramesPacketsParser. Loaded items are compared with the saved ones by name and by bytes, in
 * order. The send options come back from parseSendOptions as strings keyed loop, repeat_times and
 * repeat_period, so the boolean and numbers given to the writer are checked as text. A packets
 * file read as a frames list, and a file that does not exist, both raise ParsingException.
 */
package com.pelviza.xctung.ui.consoles.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.ui.consoles.models.ATPacket;
import com.pelviza.xctung.ui.consoles.models.FramesListFrame;

/**
 * The packets list of the AT console and the frames list of the API console saved to and loaded from
 * their .xml files, with the send options; a file of the other kind is refused.
 */
class XMLFramesPacketsListsTest {

	@TempDir
	Path dir;

	@Test
	void packetsListLoadsAsSaved() throws Exception {
		File file = dir.resolve("packets_list.xml").toFile();
		// The second packet carries CR, 0x00 and 0xFF, so bytes outside printable ASCII must
		// survive the save and load.
		ArrayList<ATPacket> packets = new ArrayList<ATPacket>(List.of(new ATPacket("+++".getBytes(), false, "command mode"),
				new ATPacket(new byte[] {'N', 'I', '\r', 0x00, (byte) 0xFF}, false, "name")));
		// The values true, 3 and 750 are read back as "true", "3" and "750" under loop,
		// repeat_times and repeat_period.
		XMLFramesPacketsWriter.writeXMLPacketsList(packets, true, 3, 750, file);

		ArrayList<?> loaded = XMLFramesPacketsParser.parsePacketsList(file.getPath());
		assertEquals(2, loaded.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(packets.get(i).getPacketName(), ((ATPacket) loaded.get(i)).getPacketName());
			assertArrayEquals(packets.get(i).getPacketData(), ((ATPacket) loaded.get(i)).getPacketData());
		}
		HashMap<?, ?> options = XMLFramesPacketsParser.parseSendOptions(file.getPath());
		assertEquals("true", options.get("loop"));
		assertEquals("3", options.get("repeat_times"));
		assertEquals("750", options.get("repeat_period"));
	}

	@Test
	void framesListLoadsAsSaved() throws Exception {
		File file = dir.resolve("frames_list.xml").toFile();
		// The transmit frame is parsed in plain API mode, while the command frame is parsed in
		// escaped mode.
		XBeePacket transmit = XBeePacket.parsePacket("7E00101001000000000000FFFFFFFE0000686922", XBeeMode.API);
		// An AT command frame (ATNI) with frame ID 0x7E, escaped on the wire.
		XBeePacket command = XBeePacket.parsePacket("7E0004087D5E4E49E2", XBeeMode.API_ESCAPE);
		ArrayList<FramesListFrame> frames = new ArrayList<FramesListFrame>(List.of(new FramesListFrame("hi", transmit),
				new FramesListFrame("ni", command)));
		// Loop is false here, which the last assertion reads back as "false".
		XMLFramesPacketsWriter.writeXMLFramesList(frames, false, 1, 500, file);

		ArrayList<?> loaded = XMLFramesPacketsParser.parseFramesList(file.getPath());
		assertEquals(2, loaded.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(frames.get(i).getName(), ((FramesListFrame) loaded.get(i)).getName());
			// Packets are compared by the bytes generateByteArray produces on both sides, not as
			// objects.
			assertArrayEquals(frames.get(i).getXBeePacket().generateByteArray(),
					((FramesListFrame) loaded.get(i)).getXBeePacket().generateByteArray());
		}
		assertEquals("false", XMLFramesPacketsParser.parseSendOptions(file.getPath()).get("loop"));
	}

	@Test
	void fileOfTheOtherKindIsRefused() throws Exception {
		File packets = dir.resolve("packets_list.xml").toFile();
		XMLFramesPacketsWriter.writeXMLPacketsList(new ArrayList<ATPacket>(List.of(new ATPacket("x".getBytes(), false, "x"))),
				false, 1, 500, packets);
		assertThrows(ParsingException.class, () -> XMLFramesPacketsParser.parseFramesList(packets.getPath()));
		// A missing file is reported as ParsingException, the same as a file of the wrong kind.
		assertThrows(ParsingException.class, () -> XMLFramesPacketsParser.parsePacketsList(dir.resolve("missing.xml").toString()));
	}
}
