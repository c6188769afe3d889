/*
 * Creates a modem folder with a firmware file, a bootloader in a subfolder and a file to exclude
 * under a temporary tree. It serves that tree through FirmwareServer and logs an FTPClient in with
 * the shipped host and credentials. The tests call FTPUtils.downloadDirectory on that client and
 * check which files arrive locally and what they hold, and that a file path is refused as a
 * folder.
 */
package com.pelviza.xctung.ftp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xctung.ftp.core.DownloadFwMessages;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xctung.fixtures.FirmwareServer;

/**
 * Downloading the firmware server's cellular modem folder through {@link FTPUtils}, from an FTP
 * server (Apache FtpServer) started here on the tree the shipped server settings name.
 */
class FTPUtilsTest {

	@TempDir
	Path tmp;

	private FtpServer server;
	private FTPClient client;
	private String modemDir;

	@BeforeEach
	void startServer() throws Exception {
		modemDir = DownloadFwMessages.DIR_PATH_TO_DOWNLOAD + "/" + DownloadFwMessages.DIR_NAME_CELL_MODEM;
		// The remote folder copies the path the server settings give, beneath the served root
		// tmp/server.
		Path remote = tmp.resolve("server" + modemDir);
		Files.createDirectories(remote.resolve("bl"));
		Files.writeString(remote.resolve("fw_2.bin"), "modem firmware");
		Files.writeString(remote.resolve("bl/bl_2.bin"), "modem bootloader");
		Files.writeString(remote.resolve("old.bin"), "excluded");

		server = FirmwareServer.start(tmp.resolve("server"));

		client = new FTPClient();
		// The host comes from the shipped settings, but the port is whatever the started server
		// took.
		client.connect(DownloadFwMessages.FTP_SERVER, FirmwareServer.getPort(server));
		assertTrue(client.login(DownloadFwMessages.FTP_LOGIN, DownloadFwMessages.FTP_PASSWORD));
		client.enterLocalPassiveMode();
		// Passive mode and binary transfer are set before any test uses the client.
		client.setFileType(FTP.BINARY_FILE_TYPE);
	}

	@AfterEach
	void stopServer() throws Exception {
		client.disconnect();
		server.stop();
	}

	@Test
	void downloadsTheFolderButTheExcludedFiles() throws Exception {
		File local = tmp.resolve("local").toFile();
		// "old" excludes old.bin. The returned map has one entry per downloaded file, so the
		// bootloader in bl is counted too.
		Map<File, String> files = FTPUtils.downloadDirectory(client, modemDir, local.getPath(),
				Arrays.asList("old"), true, true, null);

		// The last folder of the remote path is recreated under the local folder.
		File fw = new File(local, DownloadFwMessages.DIR_NAME_CELL_MODEM + "/fw_2.bin");
		File bl = new File(local, DownloadFwMessages.DIR_NAME_CELL_MODEM + "/bl/bl_2.bin");
		assertEquals(2, files.size());
		assertNull(files.get(fw));
		assertEquals("modem firmware", Files.readString(fw.toPath(), StandardCharsets.UTF_8));
		assertEquals("modem bootloader", Files.readString(bl.toPath(), StandardCharsets.UTF_8));
		assertFalse(new File(local, DownloadFwMessages.DIR_NAME_CELL_MODEM + "/old.bin").exists());
	}

	@Test
	void aFileIsNoFolderToDownload() {
		// A path that names a file rather than a folder ends in IOException.
		assertThrows(java.io.IOException.class, () -> FTPUtils.downloadDirectory(client, modemDir + "/fw_2.bin",
				tmp.resolve("local").toString(), null, true, true, null));
	}
}
