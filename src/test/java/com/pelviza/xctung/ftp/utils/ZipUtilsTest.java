/*
 * Builds small zip archives in a temporary folder and unpacks them with ZipUtils.unZip. It checks
 * that every entry is written with its content, and that an entry pointing outside the destination
 * makes the call return null with nothing left behind.
 */
package com.pelviza.xctung.ftp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Unpacking a downloaded firmware archive through {@link ZipUtils}.
 */
class ZipUtilsTest {

	@TempDir
	Path tmp;

	/**
	 * The arguments alternate entry name and content. The archive is always tmp/fw.zip, so a
	 * second call in one test overwrites the first.
	 */
	private File zip(String... namesAndContents) throws Exception {
		File zip = tmp.resolve("fw.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return zip;
	}

	@Test
	void unZipWritesEveryEntry() throws Exception {
		File dest = tmp.resolve("out").toFile();
		ArrayList<File> files = ZipUtils.unZip(zip("a/fw.xml", "<firmware/>", "fw.ebin", "BIN"), dest);

		assertEquals(2, files.size());
		assertEquals("<firmware/>", Files.readString(dest.toPath().resolve("a/fw.xml")));
		assertEquals("BIN", Files.readString(dest.toPath().resolve("fw.ebin")));
		// isZipFileEmpty is false for an archive with entries.
		assertFalse(ZipUtils.isZipFileEmpty(tmp.resolve("fw.zip").toFile()));
	}

	@Test
	void unZipRefusesEntryOutsideDestinationAndRemovesWhatItWrote() throws Exception {
		File dest = tmp.resolve("out").toFile();
		// ok.txt is unpacked first, so null here means the whole call was refused after a file was
		// already written.
		assertNull(ZipUtils.unZip(zip("ok.txt", "1", "../evil.txt", "2"), dest));
		// The file already written is deleted again when the later entry is refused.
		assertFalse(new File(dest, "ok.txt").exists());
		assertFalse(tmp.resolve("evil.txt").toFile().exists());
	}
}
