/*
 * Downloads the legacy firmware folder from the firmware FTP server and installs it into the
 * firmware library, all inside one user job. start schedules the job. Its run connects, downloads
 * the folder into the legacy temp directory, then calls installDownloadedFiles to unzip the
 * archives, generate XML from the MXI definitions and move the results into the library. On
 * success it reloads the library, marks the legacy set as installed in the preferences, shows a
 * summary dialog on the UI thread and refreshes the devices' firmware. The connection, root folder
 * and callback are inherited fields that the job assigns on the task.
 */
package com.pelviza.xctung.p2.update.internal.core;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.tools.MXIFirmwareParser;
import com.pelviza.xctung.firmware.utils.FileUtils;
import com.pelviza.xctung.ftp.FTPAddon;
import com.pelviza.xctung.ftp.core.DownloadFwMessages;
import com.pelviza.xctung.ftp.core.FtpCallback;
import com.pelviza.xctung.ftp.core.FtpConnection;
import com.pelviza.xctung.ftp.core.FtpFile;
import com.pelviza.xctung.ftp.listeners.IFTPProgressListener;
import com.pelviza.xctung.ftp.utils.ZipUtils;
import com.pelviza.xctung.p2.update.UpdateActivator;
import com.pelviza.xctung.p2.update.internal.ui.FwSummaryDialog;
import com.pelviza.xctung.p2.update.models.LoadedSoftware;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

/**
 * Downloads the legacy firmware set from the legacy folder of the firmware
 * server into {@link UpdateActivator#LEGACY_TEMP_DIR} and installs it in the
 * radio firmware library, like {@link InstallFirmwaresTask} does with the
 * current firmware.
 */
public class InstallLegacyFirmwareTask extends AbstractFirmwareTask {

	// Constants.
	private static final String INSTALL_LEGACY_FW_JOB = "Installing legacy radio firmware"; //$NON-NLS-1$
	private static final String LOADING_FW_LIB_TASK = "Loading Firmware Library..."; //$NON-NLS-1$
	private static final String ERROR_INSTALLING_LEGACY_FW = "Error while installing legacy firmware: {0}"; //$NON-NLS-1$
	/**
	 * Preference key that is set to true only after the files are installed and the library is
	 * reloaded; a failed or cancelled run leaves it as it was.
	 */
	private static final String PREFERENCE_LEGACY_FW_INSTALLED = "legacyFWInstalled"; //$NON-NLS-1$

	/**
	 * Class constructor. Instantiates a new legacy firmware installer.
	 */
	public InstallLegacyFirmwareTask() {
		super(LOADING_FW_LIB_TASK, ERROR_INSTALLING_LEGACY_FW);
	}

	/**
	 * Starts the download and install job.
	 */
	public void start() {
		// Each call schedules a new job instance, so all network and file work runs off the
		// calling thread.
		new InstallLegacyFirmwareJob().schedule();
	}

	/**
	 * Unzips the downloaded files, converts the MXI definitions and moves the
	 * result into the firmware library.
	 * 
	 * @throws ParsingException If an MXI definition can't be converted.
	 * @throws IOException If a file can't be moved into the library.
	 */
	private void installDownloadedFiles() throws ParsingException, IOException {
		// Each zip is unpacked in a folder of its name; that first folder is dropped on the move.
		for (File zip : FileUtils.listFiles(UpdateActivator.LEGACY_TEMP_DIR, ZipUtils.ZIP_EXTENSION)) {
			// The folder is named after the archive minus its last extension: temp/legacy.zip
			// unpacks into temp/legacy, which gives every unpacked file a first path segment that
			// the move loop below strips.
			File destDir = new File(zip.getParentFile(), zip.getName().substring(0, zip.getName().lastIndexOf('.')));
			destDir.mkdir();
			ZipUtils.unZip(zip, destDir);
			// The archive is deleted once unpacked so the move loop never copies it into the
			// library.
			zip.delete();
		}
		// XML definitions are generated in place from the MXI files under the temp tree, before
		// the move, which skips the MXI sources themselves.
		MXIFirmwareParser.generateXMLFiles(UpdateActivator.LEGACY_TEMP_DIR.getAbsolutePath(), false);
		for (File file : FileUtils.listFiles(UpdateActivator.LEGACY_TEMP_DIR, null)) {
			if (!file.isFile() || file.getName().toLowerCase().endsWith(".mxi")) //$NON-NLS-1$
				continue;
			// Example: temp/legacy/xb24/a.xml gives legacy/xb24/a.xml, and cutting at the first
			// separator keeps /xb24/a.xml, so the file lands at library/xb24/a.xml. Files lying
			// directly in the temp directory have no separator and are not moved.
			String relativePath = file.getAbsolutePath().substring(UpdateActivator.LEGACY_TEMP_DIR.getAbsolutePath().length() + 1);
			int separatorIndex = relativePath.indexOf(File.separator);
			if (separatorIndex == -1)
				continue;
			File newFile = new File(FIRMWARES_DIR, relativePath.substring(separatorIndex));
			// Files.move does not create missing directories, so the target parents are made
			// first; REPLACE_EXISTING lets a legacy file overwrite a library file with the same
			// path.
			newFile.getParentFile().mkdirs();
			Files.move(file.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Job that downloads and installs the legacy firmware.
	 */
	class InstallLegacyFirmwareJob extends Job {

		public InstallLegacyFirmwareJob() {
			super(INSTALL_LEGACY_FW_JOB);
			setRule(rule);
			setPriority(Job.LONG);
			setUser(true);
		}

		@Override
		public boolean belongsTo(Object family) {
			return family == FAMILY;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			monitor.beginTask(INSTALL_LEGACY_FW_JOB, 100);
			root = new FtpFile(new File(DownloadFwMessages.DIR_PATH_TO_DOWNLOAD, DownloadFwMessages.DIR_NAME_LEGACY_FW).getPath());
			ftp = new FtpConnection();
			ftpCallBack = new FtpCallback(new IFTPProgressListener() {
				@Override
				public void worked(int workedUnits) {
					monitor.worked(workedUnits);
				}

				@Override
				public void subTask(String message) {
					monitor.subTask(message);
				}

				@Override
				public boolean isCanceled() {
					return monitor.isCanceled();
				}
			}, DOWNLOAD_WORK_WEIGHT, mainTaskMessage, ftp);
			ftp.setUpdateCallBack(ftpCallBack);
			try {
				int port;
				try {
					// An unparsable port setting falls back to 21, the standard FTP control port.
					port = Integer.parseInt(DownloadFwMessages.FTP_PORT);
				} catch (NumberFormatException e) {
					port = 21;
				}
				String server = DownloadFwMessages.FTP_SERVER;
				// A non-empty custom server set in the FTP addon replaces the default server.
				if (FTPAddon.getCustomFirmwareFTPServer() != null && FTPAddon.getCustomFirmwareFTPServer().length() > 0)
					server = FTPAddon.getCustomFirmwareFTPServer();
				monitor.subTask(CONNECTING_TASK);
				IStatus status = connect(server, port, DownloadFwMessages.FTP_LOGIN, DownloadFwMessages.FTP_PASSWORD,
						FTPAddon.getFTPFwConnectionTimeout(), FTPAddon.getFTPFwReadTimeout(), monitor);
				// A failed connect returns its status unchanged; the finally block still
				// disconnects and deletes the temp directory.
				if (!status.isOK())
					return status;

				// Download the whole legacy folder.
				FileUtils.delete(UpdateActivator.LEGACY_TEMP_DIR);
				// The temp directory is emptied and recreated so files from an earlier run can't
				// be installed.
				UpdateActivator.LEGACY_TEMP_DIR.mkdirs();
				ftp.getFileList(root, true);
				long totalSize = 0;
				for (FtpFile file : root.listFiles())
					totalSize += file.length();
				ftpCallBack.setTotalSize(totalSize);
				HashMap<File, String> downloaded = ftp.download(root, UpdateActivator.LEGACY_TEMP_DIR.getAbsolutePath(), new ArrayList<String>(), false);
				// The result maps each local file to an error message, null on success. The first
				// non-null message met aborts the run, and because this is a HashMap, which one is
				// met first is not fixed.
				for (String error : downloaded.values()) {
					if (error != null)
						return new Status(IStatus.ERROR, UpdateActivator.PLUGIN_ID, NLS.bind(ERROR_INSTALLING_LEGACY_FW, error));
				}
				// Cancellation is checked after the download and before anything is written to the
				// library.
				if (monitor.isCanceled())
					return Status.CANCEL_STATUS;

				// Install the files and reload the library.
				monitor.subTask(LOADING_FW_LIB_TASK);
				installDownloadedFiles();
				ArrayList<XBeeFirmware> loadedFirmwares = XctungPlugin.getDefault().loadXBeeFirmwares(FIRMWARES_DIR.getAbsolutePath(), false);
				UpdateActivator.getDefault().getPreferenceStore().setValue(PREFERENCE_LEGACY_FW_INSTALLED, true);

				final LoadedSoftware loadedSoftware = new LoadedSoftware();
				loadedSoftware.setLoadedFirmware(loadedFirmwares);
				loadedSoftware.setLoadedBootloaders(new ArrayList<String>());
				// syncExec makes the job wait until the runnable returns on the UI thread, so the
				// device refresh below runs after it.
				XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						new FwSummaryDialog(XctungPlugin.getStandardDisplay().getActiveShell(), loadedSoftware).open();
					}
				});
				XctungPlugin.getDefault().getXBeeDevicesManager().refreshDevicesFirmware();
				return Status.OK_STATUS;
			} catch (IOException | ParsingException e) {
				if (UpdateActivator.getDefault().isDebugging())
					e.printStackTrace();
				return new Status(IStatus.ERROR, UpdateActivator.PLUGIN_ID, NLS.bind(ERROR_INSTALLING_LEGACY_FW, e.getMessage()));
			} finally {
				// Runs on every exit, including the early returns: the connection is closed, the
				// temp files are removed and the monitor is ended.
				ftp.disconnect();
				FileUtils.delete(UpdateActivator.LEGACY_TEMP_DIR);
				monitor.done();
			}
		}
	}
}
