package com.pelviza.xctung.managers;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.dialogs.ManualUpdateDialog;
import com.pelviza.xctung.ftp.FTPAddon;
import com.pelviza.xctung.ftp.core.DownloadFwMessages;
import com.pelviza.xctung.ftp.core.FtpConnection;
import com.pelviza.xctung.ftp.core.FtpFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.osgi.util.NLS;

/**
 * Start-up check for a newer application version that must be installed by
 * hand, announced through {@code ManualUpdateDialog}.
 * 
 * <p>The newest version is published on the firmware FTP server, in the file
 * {@link #REMOTE_VERSION_FILE} of its program folder
 * ({@code DownloadFwMessages.DIR_PATH_TO_DOWNLOAD}): its first line is the
 * version and the other lines are the message to show.</p>
 */
public class ManualUpdatesManager {

	// Constants.
	/**
	 * Name of the file, in the program folder of the firmware server, that
	 * holds the newest version (first line) and its message (other lines).
	 */
	public static final String REMOTE_VERSION_FILE = "manual_update.txt";
	
	private static final String DIALOG_TITLE = "New Version Available";
	
	private static final String ERROR_CHECKING = "Error while checking for a newer version: {0}";
	private static final String ERROR_CONNECTING = "Error while connecting.";
	private static final String ERROR_LOGGING_IN = "Error while logging in.";

	/**
	 * Checks for a newer version to install by hand. The version file is read
	 * from the firmware server with the connection settings and timeouts of
	 * the firmware library update; when its version is newer than the
	 * product's, its message is shown in a {@code ManualUpdateDialog}. A
	 * missing file or server shows nothing; a failed connection is logged.
	 */
	public static void checkForUpdates() {
		// Obtaining FTP connection properties (FW server)
		int port;
		try {
			port = Integer.parseInt(DownloadFwMessages.FTP_PORT);
		} catch (NumberFormatException nfe) {
			port = 21;
		}
		String server = DownloadFwMessages.FTP_SERVER;
		if (FTPAddon.getCustomFirmwareFTPServer() != null && FTPAddon.getCustomFirmwareFTPServer().length() > 0)
			server = FTPAddon.getCustomFirmwareFTPServer();
		
		FtpConnection ftp = new FtpConnection();
		List<String> lines = null;
		try {
			if (!ftp.connect(server, port, FTPAddon.getFTPFwConnectionTimeout(), FTPAddon.getFTPFwReadTimeout())) {
				String msg = ftp.getLastFullServerReply();
				if (msg == null || msg.length() == 0) msg = ERROR_CONNECTING;
				else if (msg.equals(FtpConnection.CONNECTION_TIMEOUT_MESSAGE)) msg = FTPAddon.CONNECT_TIMEOUT_MESSAGE;
				XctungPlugin.logError(XctungPlugin.PLUGIN_ID, NLS.bind(ERROR_CHECKING, msg), null);
				return;
			}
			if (!ftp.login(DownloadFwMessages.FTP_LOGIN, DownloadFwMessages.FTP_PASSWORD)) {
				String msg = ftp.getLastFullServerReply();
				if (msg == null || msg.length() == 0) msg = ERROR_LOGGING_IN;
				XctungPlugin.logError(XctungPlugin.PLUGIN_ID, NLS.bind(ERROR_CHECKING, ", could not log in: " + msg), null);
				return;
			}
			// Look for the version file in the program folder and read it.
			FtpFile root = new FtpFile(DownloadFwMessages.DIR_PATH_TO_DOWNLOAD);
			ftp.getFileList(root, false);
			for (FtpFile file : root.listFiles()) {
				if (file.isFile() && file.getName().equalsIgnoreCase(REMOTE_VERSION_FILE)) {
					File localFile = File.createTempFile("manual_update", ".txt");
					try {
						if (ftp.downloadFile(file, localFile.getPath()) != null)
							lines = Files.readAllLines(localFile.toPath());
					} finally {
						localFile.delete();
					}
					break;
				}
			}
		} catch (IOException e) {
			XctungPlugin.logError(XctungPlugin.PLUGIN_ID, NLS.bind(ERROR_CHECKING, e.getMessage()), e);
			return;
		} finally {
			ftp.disconnect();
		}
		
		// Only a version newer than the product's is announced.
		if (lines == null || lines.isEmpty()
				|| XctungPlugin.compareVersions(lines.get(0).trim(), XctungPlugin.getProductVersion()) != XctungPlugin.VERSION_COMP_GREAT)
			return;
		final String message = String.join("\n", lines.subList(1, lines.size())).trim();
		
		// open the notice
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				ManualUpdateDialog dialog = new ManualUpdateDialog(XctungPlugin.getStandardDisplay().getActiveShell(), DIALOG_TITLE, message);
				dialog.open();
			}
		});
	}
}
