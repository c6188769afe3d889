/*
 * Starts a Python script that emulates the radio module on a link path inside the temporary
 * directory, waits for its ready line, then opens a serial port on that link at 9600 baud. Each
 * test connects the port and runs a SerialPortReader thread on it. One test writes "+++" and ATNI
 * and checks that the raw listener collects exactly the module's replies. The other stops the
 * reader and checks that its thread ends while the port stays connected. Teardown stops the
 * reader, disconnects the port and kills the process, in that order.
 */
package com.pelviza.xctung.ui.consoles.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xbee.XBeeSerialIOSerialPort;
import com.pelviza.xbee.XBeeSerialPortParameters;

/**
 * The serial console's reader against the radio module stand-in: "+++" after the guard time
 * puts the module in command mode, and the module's "OK" and its answer to ATNI reach the
 * console's raw data listener.
 */
class SerialPortReaderTest {

	@TempDir
	Path dir;

	private Process radio;
	private XBeeSerialIOSerialPort port;
	private SerialPortReader reader;
	/**
	 * A StringBuffer, because the reader thread appends to it while the test thread polls it with
	 * indexOf.
	 */
	private final StringBuffer received = new StringBuffer();

	@BeforeEach
	void startRadio() throws Exception {
		String link = new File(dir.toFile(), "ttyXB").getPath();
		// Merging stderr into stdout lets one reader drain all of the script's output.
		radio = new ProcessBuilder("python3", "stubs/radio-module/radio_module.py", "--link", link)
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(radio.getInputStream(), StandardCharsets.UTF_8));
		// Lines are read until the ready line appears; if the stream ends first, readLine gives
		// null and the port is opened anyway.
		String line;
		while ((line = out.readLine()) != null && !line.contains("stand-in on"))
			;
		port = new XBeeSerialIOSerialPort(link, new XBeeSerialPortParameters(9600, 8, 1, 0, 0));
	}

	@AfterEach
	void stop() {
		if (reader != null)
			reader.stopReading();
		if (port != null)
			port.disconnect();
		radio.destroy();
	}

	@Test
	void commandModeAnswersReachTheListener() throws Exception {
		port.connect();
		reader = new SerialPortReader(port);
		reader.addRawReceiveListener(data -> received.append(new String(data, StandardCharsets.US_ASCII)));
		reader.start();

		// The 1200 ms of silence comes before "+++" so the sequence follows the guard time.
		Thread.sleep(1200);
		port.getOutputStream().write("+++".getBytes(StandardCharsets.US_ASCII));
		assertTrue(waitFor("OK\r"), "no OK after +++, got: " + received);
		port.getOutputStream().write("ATNI\r".getBytes(StandardCharsets.US_ASCII));
		assertTrue(waitFor("LOCAL\r"), "no answer to ATNI, got: " + received);
		// Exact equality proves that nothing else reached the listener, such as an echo of the
		// sent commands.
		assertEquals("OK\rLOCAL\r", received.toString());
	}

	@Test
	void stoppedReaderEndsWithoutClosingThePort() throws Exception {
		port.connect();
		reader = new SerialPortReader(port);
		reader.start();
		Thread.sleep(200);
		reader.stopReading();
		// Waits at most 2 s, so a reader that ignores stopReading fails the isAlive check instead
		// of hanging the test.
		reader.join(TimeUnit.SECONDS.toMillis(2));
		assertTrue(!reader.isAlive());
		assertTrue(port.isConnected());
	}

	/**
	 * Polls every 100 ms for at most 50 rounds, about 5 s, and returns as soon as the text shows
	 * up. A final check after the loop catches text that arrived during the last sleep.
	 */
	private boolean waitFor(String text) throws InterruptedException {
		for (int i = 0; i < 50 && received.indexOf(text) < 0; i++)
			Thread.sleep(100);
		return received.indexOf(text) >= 0;
	}
}
