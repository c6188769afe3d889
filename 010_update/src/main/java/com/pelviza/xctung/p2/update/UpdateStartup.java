package com.pelviza.xctung.p2.update;

import com.pelviza.xctung.p2.update.internal.core.ForceUpdatesTask;
import com.pelviza.xctung.p2.update.internal.core.InstallFirmwaresTask;

import org.eclipse.ui.IStartup;

/**
 * {@link IStartup} to install firmware binaries that the user wants to
 * update when the XCTU workbench is started.
 */
public class UpdateStartup implements IStartup {

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IStartup#earlyStartup()
	 */
	@Override
	public void earlyStartup() {
		// With auto-download on, forced updates start and the installer runs whether or not files
		// are queued. With it off, the installer runs only when TEMP_DIR holds queued files.
		if (UpdateActivator.getDefault().getAutoFwDownloadPreference()) {
			new ForceUpdatesTask().start();
			new InstallFirmwaresTask(true, false).start();
		} else {
			// Check if there are firmware binaries to update queued.
			if (UpdateActivator.TEMP_DIR.isDirectory() && UpdateActivator.TEMP_DIR.list().length > 0) {
				// Run the updater to install the firmware updates.
				new InstallFirmwaresTask(true, true).start();
			}
		}
	}
}
