package com.pelviza.xctung.ui.consoles.models;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeePureJavaSerialPort;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.xbee.RadioModule;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A serial console session recorded to a .log file is recognised by the session reader, with one
 * line per packet in the reader's format, written while the recording runs; an API console session
 * of a module in escaped API mode reads back the frames recorded; a file with no session header is
 * refused.
 */
class ConsoleSessionRecorderTest {

	@TempDir
	Path dir;

	private static ATConsoleRecorder startRecording(File log) {
		ATConsoleRecorder recorder = new ATConsoleRecorder(new XBeePureJavaSerialPort("/dev/ttyV0",
				new XBeeSerialPortParameters(9600, 8, 1, 0, 0)));
		recorder.destinationFile = log;
		assertTrue(recorder.startRecording());
		return recorder;
	}

	@Test
	void recordedSessionReadsBack() throws Exception {
		File log = dir.resolve("serial_console_session.log").toFile();
		ATConsoleRecorder recorder = startRecording(log);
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
	void longRecordingReachesTheFileWhileItRuns() throws Exception {
		File log = dir.resolve("long_session.log").toFile();
		ATConsoleRecorder recorder = startRecording(log);
		try {
			// A packet recorded after the first write (2 s) goes out with the next one.
			Thread.sleep(2500);
			recorder.packetSentReceived(new ATPacket("ATNI\r".getBytes(), false, 1));
			Thread.sleep(2500);
			assertTrue(Files.readString(log.toPath()).contains(",1,SENT,"));
		} finally {
			recorder.stopRecording();
		}
	}

	@Test
	void escapedAPISessionReadsBack() throws Exception {
		// The plug-in is not started here: its instance hands out the preferences and the firmwares.
		final PreferenceStore preferences = new PreferenceStore();
		Field instance = XctungPlugin.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, new XctungPlugin() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return preferences;
			}
		});
		Path state = Files.writeString(dir.resolve("state.json"), "{\"local\": {\"AP\": [2, 1]}, \"remotes\": []}");
		String port = dir.resolve("ttyXB").toString();
		Process radio = RadioModule.start(port, 0, "--state", state.toString());
		try {
			XBeeDevice device = XBee.getXBeeDevice(port, new int[] {9600}, new int[] {8}, new int[] {0}, new int[] {1}, new int[] {0});
			assertEquals(XBeeMode.API_ESCAPE, device.getMode());
			File log = dir.resolve("api_console_session.log").toFile();
			APIConsoleRecorder recorder = new APIConsoleRecorder(device);
			recorder.destinationFile = log;
			assertTrue(recorder.startRecording());
			// A Transmit Request of "}", a byte the escaped mode escapes.
			XBeePacket transmit = XBeePacket.parsePacket("7E000F10010011223344556602FFFE00007D0D", XBeeMode.API);
			recorder.frameSentReceived(new XBeeConsoleFrame(transmit, 0, false, device.getMode()));
			recorder.stopRecording();

			APIConsoleReader reader = new APIConsoleReader(log.getPath());
			reader.initializeSessionReader();
			assertEquals(XBeeMode.API_ESCAPE, reader.getXBeeMode());
			// The session header is no frame.
			assertEquals(1, reader.getTotalAPIFramesNum());
			ArrayList<?> frames = reader.getNextAPIFrames();
			assertEquals(1, frames.size());
			XBeeConsoleFrame frame = (XBeeConsoleFrame) frames.get(0);
			assertArrayEquals(transmit.generateByteArray(), frame.getXBeePacket().generateByteArray());
		} finally {
			radio.destroy();
		}
	}

	@Test
	void fileWithoutHeaderIsNotASession() throws Exception {
		Path log = Files.writeString(dir.resolve("bad.log"), "01-01-2026 10:00:00.000,1,SENT,41\r\n");
		assertThrows(ParsingException.class, () -> AbstractConsoleReader.getSessionType(log.toString()));
	}
}
