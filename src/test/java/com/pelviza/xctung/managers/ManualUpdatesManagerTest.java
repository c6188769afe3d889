/*
 * Starts the platform once for the class and serves a temporary version file through
 * FirmwareServer. ManualUpdatesManager.checkForUpdates runs off the display thread while a
 * repeating display timer collects and closes each ManualUpdateDialog. A newer version in the file
 * has to open one notice holding the text after the first line, and the product's own version has
 * to open none.
 */
package com.pelviza.xctung.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.dialogs.ManualUpdateDialog;
import com.pelviza.xctung.fixtures.FirmwareServer;
import com.pelviza.xctung.fixtures.RunningPlatform;
import com.pelviza.xctung.ftp.core.DownloadFwMessages;

/**
 * The start-up notice of a newer version, read from the firmware server of the test fixture
 * in the platform of {@link RunningPlatform} (the product's version comes from its about.mappings).
 */
class ManualUpdatesManagerTest {

	@TempDir
	Path tmp;

	@BeforeAll
	static void startPlatform() throws Exception {
		RunningPlatform.start();
	}

	@AfterAll
	static void stopPlatform() throws Exception {
		RunningPlatform.stop();
	}

	@Test
	void showsTheNoticeOfANewerVersionOnly() throws Exception {
		Path folder = Files.createDirectories(tmp.resolve("server" + DownloadFwMessages.DIR_PATH_TO_DOWNLOAD));
		Path file = folder.resolve(ManualUpdatesManager.REMOTE_VERSION_FILE);
		FtpServer server = FirmwareServer.start(tmp.resolve("server"));
		String port = DownloadFwMessages.FTP_PORT;
		// The port is a static setting, so it is pointed at the test server here and restored in
		// finally for later tests.
		DownloadFwMessages.FTP_PORT = String.valueOf(FirmwareServer.getPort(server));
		try {
			// The first line is the version; the remaining lines become the notice text, joined by
			// newlines without the final one.
			Files.writeString(file, "99.0.0\nVersion 99.0.0 is out:\n<a href=\"http://localhost/\">download it</a>.\n");
			assertEquals("[Version 99.0.0 is out:\n<a href=\"http://localhost/\">download it</a>.]", check());

			Files.writeString(file, XctungPlugin.getProductVersion() + "\nThis version.\n");
			assertEquals("[]", check());
		} finally {
			server.stop();
			DownloadFwMessages.FTP_PORT = port;
		}
	}

	/**
	 * Runs the check off the display thread, as the start does, and returns the messages of the
	 * notices it opened (closed here).
	 */
	private static String check() throws Exception {
		final Display display = Display.getDefault();
		final List<String> notices = new ArrayList<String>();
		Runnable closer = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (!(shell.getData() instanceof ManualUpdateDialog))
						continue;
					notices.add(link(shell).getText());
					shell.close();
				}
				// The timer schedules itself again, so shells are looked for every 50 ms until it
				// is cancelled.
				display.timerExec(50, this);
			}
		};
		display.timerExec(50, closer);
		// The check runs on another thread while this one keeps handling display events, so the
		// timer can close the notice the check opens.
		RunningPlatform.offTheDisplayThread(() -> {
			ManualUpdatesManager.checkForUpdates();
			return null;
		});
		// A delay of -1 cancels the pending timer, so no dialog checks run after the call.
		display.timerExec(-1, closer);
		return notices.toString();
	}

	private static Link link(Composite parent) {
		// Depth-first search through the widget tree; it returns the first Link found, or null
		// when there is none.
		for (Control control : parent.getChildren()) {
			if (control instanceof Link)
				return (Link) control;
			if (control instanceof Composite && link((Composite) control) != null)
				return link((Composite) control);
		}
		return null;
	}
}
