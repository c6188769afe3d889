package com.pelviza.xctung.xbee.operations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xctung.xbee.RadioModule;
import com.pelviza.xctung.xbee.listeners.IFileSystemListener;
import com.pelviza.xctung.xbee.models.FileSystemElement;

import jermit.protocol.SerialFileTransferSession;

/**
 * The file system manager tool on the radio stand-in (stubs/radio-module):
 * files go up and come back by YMODEM (stubs/jermit) in AT command mode.
 */
class FileSystemManagerTest {

	@TempDir
	Path tmp;

	private Process radio;
	private FileSystemManager manager;
	private int guardTime;

	@BeforeEach
	void startRadio() throws Exception {
		String port = tmp.resolve("ttyRADIO").toString();
		radio = RadioModule.start(port, 0);
		// A guard time above the module's (1 s) leaves its OK to +++ well inside the wait.
		guardTime = XBee.getGuardTime();
		XBee.setGuardTime(1500);
		// The module sends at the port's speed: the file transfers go fast at 115200.
		manager = new FileSystemManager(port, new XBeeSerialPortParameters(115200, 8, 1, 0, 0));
	}

	@AfterEach
	void stopRadio() {
		manager.close();
		radio.destroy();
		XBee.setGuardTime(guardTime);
	}

	@Test
	void putListHashAndGetAFile() throws Exception {
		byte[] content = new byte[2500];
		new java.util.Random(7).nextBytes(content);
		Path local = tmp.resolve("main.py");
		Files.write(local, content);

		assertTrue(manager.open());
		assertTrue(manager.supportsFS());
		assertTrue(manager.makeDirectory("/flash/lib"));
		assertTrue(manager.putFile(local.toString(), "/flash/lib/main.py"), manager.getErrorMessage());

		List<?> listing = manager.listDirectory("/flash/lib");
		assertEquals(1, listing.size());
		assertEquals(2500, ((FileSystemElement) listing.get(0)).getSize());
		String sha = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(content)));
		assertEquals(sha, manager.getHash("/flash/lib/main.py"));

		File back = tmp.resolve("back").toFile();
		back.mkdirs();
		assertTrue(manager.getFile("/flash/lib/main.py", back.getPath()), manager.getErrorMessage());
		assertArrayEquals(content, Files.readAllBytes(new File(back, "main.py").toPath()));
		// The image of the whole file system (FS Image of the File System Manager) holds the file.
		assertTrue(manager.getFile("/sys/xbfs.bin", back.getPath()), manager.getErrorMessage());
		assertTrue(new File(back, "xbfs.bin").length() > content.length);

		assertTrue(manager.removeElement("/flash/lib/main.py"));
		assertFalse(manager.getFile("/flash/lib/main.py", back.getPath()));
	}

	@Test
	void aCancelledUploadEndsOnTheModulesAnswer() throws Exception {
		Path local = tmp.resolve("big.py");
		Files.write(local, new byte[60000]);
		assertTrue(manager.open());
		assertTrue(manager.supportsFS());
		// Cancelled once the first blocks went out: the module answers at once with its error.
		IFileSystemListener cancelling = new IFileSystemListener() {
			private boolean canceled;
			public void transferStarted(boolean upload) { }
			public void updateProgress(int percent) { canceled = percent > 0; }
			public void transferFinished() { }
			public void stateChanged(SerialFileTransferSession.State state) { }
			public void transferFailed(String title) { }
			public boolean isCanceled() { return canceled; }
			public void subTask(String text) { }
			public void formatStarted() { }
			public void formatFinished() { }
			public void formatFailed(String title) { }
			public void updateFormatProgress(int percent) { }
		};
		assertFalse(manager.putFile(local.toString(), "/flash/big.py", cancelling));
		assertTrue(manager.getErrorMessage().contains("EIO"), manager.getErrorMessage());
	}
}
