/*
 * Runs once when the workbench starts. On Linux it points the SWT browser at a bundled xulrunner
 * folder. It then applies the stored guard time and command character to XBee, loads firmware and
 * API frame definitions, and uses a version file to decide whether to show the change log. Finally
 * it triggers an update check and, on the UI thread, offers the preferences page when wasJVMError
 * finds a newer hs_err_pid log, the serial-error preference is set and the default interface is
 * SERIALIO.
 */
package com.pelviza.xctung;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.models.SerialPortInterface;
import com.pelviza.xctung.dialogs.ChangeLogViewerDialog;
import com.pelviza.xctung.firmware.utils.FileUtils;
import com.pelviza.xctung.managers.ManualUpdatesManager;
import com.pelviza.xctung.ui.preferences.GeneralPreferencesManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;

/**
 * Performs the tasks that must be executed when XCTU starts.
 */
public class XctungStartup implements IStartup {
	
	// Variables.
	protected GeneralPreferencesManager preferencesManager;
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IStartup#earlyStartup()
	 */
	@Override
	public void earlyStartup() {
		// Kept in a field because the anonymous Runnable at the end of the method reads it.
		preferencesManager = XctungPlugin.getDefault().getGeneralPreferencesManager();
		if(XctungPlugin.isLinux()) {
			try {
				// FileLocator.toFileURL turns the install location into a file: URL so that
				// getFile yields a local path. The XULRunnerPath property is set only when an
				// existing xulrunner directory sits under that path.
				URL url = Platform.getInstallLocation().getURL();
				if (url != null) {
					url = FileLocator.toFileURL(url);
					String localPath = url.getFile();
					if (localPath != null && localPath.length() > 0) {
						File linuxXulrunnerPath = new File(localPath, "xulrunner");
						if (linuxXulrunnerPath.exists() && linuxXulrunnerPath.isDirectory())
							System.setProperty("org.eclipse.swt.browser.XULRunnerPath", linuxXulrunnerPath.getAbsolutePath());
					}
				}
			} catch (IOException e) {
				// An IO failure only prints the trace, and startup continues without the property.
				e.printStackTrace();
			}
		}
		
		/* set guard-time and command-char as stored in preferences */
		XBee.setGuardTime(preferencesManager.getGeneralGuardTimePreference());
		XBee.setCommandModeChar(preferencesManager.getGeneralCommandModeCharPreference());
		
		// Load the firmware library and the API frame definitions.
		XctungPlugin.getDefault().loadXBeeFirmwares(XctungPlugin.getFirmwaresDirPath(), true);
		XctungPlugin.getDefault().readAPIFrames(XctungPlugin.getFramesDirPath(), null);
		
		// The change log is shown when the version file is missing, holds no version line, or the
		// version it keeps compares with the product version as 2.
		boolean showChangeLog = false;
		// check if need to show changelog
		File versionFile = XctungPlugin.getVersionFile();
		if (!versionFile.exists()) {
			showChangeLog = true;
			try {
				// A missing file is created empty here and then overwritten below with the current
				// version.
				versionFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			BufferedReader versionReader;
			try {
				versionReader = new BufferedReader(new FileReader(versionFile));
				String line;
				String version = null;
				// Each trimmed line that passes isVersionString replaces version. The scan stops
				// at the first such line for which compareVersions returns 2; otherwise the last
				// version line in the file is the one compared.
				while ((line = versionReader.readLine()) != null) {
					if (XctungPlugin.isVersionString((line = line.trim()))) {
						version = line;
						if (XctungPlugin.compareVersions(version, XctungPlugin.getProductVersion()) == 2) {
							break;
						}
					}
				}
				versionReader.close();
				if (version == null || XctungPlugin.compareVersions(version, XctungPlugin.getProductVersion()) == 2) {
					showChangeLog = true;
				}
			} catch (FileNotFoundException e) {
				// If reading fails, showChangeLog stays false and the file is left unchanged.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (showChangeLog) {
			BufferedWriter versionWriter;
			try {
				// FileWriter truncates the file, so it ends up holding only the current product
				// version, and the next start compares against that.
				versionWriter = new BufferedWriter(new FileWriter(versionFile));
				versionWriter.write(XctungPlugin.getProductVersion());
				versionWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// open changelog
			XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					ChangeLogViewerDialog dialog = new ChangeLogViewerDialog(XctungPlugin.getStandardDisplay().getActiveShell());
					dialog.open();
				}
			});
			// Only values equal to -2 are replaced. 30*60*1000 is 1,800,000 and 45*60*1000 is
			// 2,700,000.
			if (preferencesManager.getRatingRemainingTime() == -2)
				preferencesManager.setRatingRemainingTime(30*60*1000);
			if (preferencesManager.getSurveyRemainingTime() == -2)
				preferencesManager.setSurveyRemainingTime(45*60*1000);
		}
		
		/* Check for updates */
		ManualUpdatesManager.checkForUpdates();
		
		/* Check for JVM errors when using the SERIALIO serial library */
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				// wasJVMError is evaluated first, so it updates its stored timestamp on every
				// startup, whatever the other two conditions are.
				if (wasJVMError() && preferencesManager.getSerialErrorOcurredPreference() && XBee.getDefaultInterface() == SerialPortInterface.SERIALIO) {
					String reason = "It seems that XCTU crashed unexpectedly. "
							+ "The reason could be the malfunctioning of the serial interface library used to communicate with XBee devices.\n\n"
							+ "You can change the default serial interface library to an alternative one from the XCTU preferences page "
							+ "to try to avoid this problem.";
					int dialogButton = XctungPlugin.openDialog("JVM Error Ocurred", reason, 3, new String[]{"Open preferences", "Close"}, 0);
					// Index 0 is the first button label, "Open preferences"; any other result just
					// closes the dialog.
					if (dialogButton == 0)
						XctungPlugin.openGeneralPreferencePageDialog();
				}
			}
		});
	}
	
	/**
	 * Checks whether a JVM error log (hs_err_pid) has been modified since the last check.
	 * 
	 * @return {@code true} if a JVM error log has been modified since the last check, {@code false} otherwise.
	 */
	public boolean wasJVMError() {
		boolean modified = false;
		// The ".log" listing of the working directory is searched for names containing hs_err_pid,
		// and the first such file modified after the stored time ends the loop.
		List<File> jvmLogs = FileUtils.listFiles(new File("."), ".log");
		GeneralPreferencesManager preferencesManager = XctungPlugin.getDefault().getGeneralPreferencesManager();
		for (File jvmLog: jvmLogs) {
			if (jvmLog.getName().contains("hs_err_pid")) {
				if (jvmLog.lastModified() > preferencesManager.getJVMVerificationDatePreference()) {
					modified = true;
					break;
				}
			}
		}
		// Save the date when modification was last checked.
		preferencesManager.setJVMVerificationDatePreference(new Date().getTime());
		// The stored time is reset to now on every call, so a crash log is reported only once: a
		// second call with no newer log returns false.
		return modified;
	}

}
