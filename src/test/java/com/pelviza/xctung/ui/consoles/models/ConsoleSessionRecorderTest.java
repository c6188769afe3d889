package com.pelviza.xctung.ui.consoles.models;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbee.XBeePureJavaSerialPort;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A serial console session recorded to a .log file is recognised by the session reader, with one
 * line per packet in the reader's format; a file with no session header is refused.
 */
class ConsoleSessionRecorderTest {

	@TempDir
	Path dir;

	@Test
	void recordedSessionReadsBack() throws Exception {
		File log = dir.resolve("serial_console_session.log").toFile();
		ATConsoleRecorder recorder = new ATConsoleRecorder(new XBeePureJavaSerialPort("/dev/ttyV0",
				new XBeeSerialPortParameters(9600, 8, 1, 0, 0)));
		recorder.destinationFile = log;
		assertTrue(recorder.startRecording());
		recorder.packetSentReceived(new ATPacket("ATNI\r".getBytes(), false, 1));
		recorder.packetSentReceived(new ATPacket("node\r".getBytes(), true, 2));
		recorder.stopRecording();

		assertEquals("SERIAL", AbstractConsoleReader.getSessionType(log.getPath()));
		List<String> lines = Files.readAllLines(log.toPath());
		String[] received = lines.get(lines.size() - 1).split(",");
		assertEquals("2", received[1]);
		assertEquals("RECV", received[2]);
		assertArrayEquals("node\r".getBytes(), HexUtils.hexStringToByteArray(received[3]));
		assertEquals("SENT", lines.get(lines.size() - 2).split(",")[2]);
	}

	@Test
	void fileWithoutHeaderIsNotASession() throws Exception {
		Path log = Files.writeString(dir.resolve("bad.log"), "01-01-2026 10:00:00.000,1,SENT,41\r\n");
		assertThrows(ParsingException.class, () -> AbstractConsoleReader.getSessionType(log.toString()));
	}
}
