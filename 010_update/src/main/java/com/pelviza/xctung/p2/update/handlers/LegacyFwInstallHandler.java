/*
 * Starts a new firmware install task on each command execution, using the three-argument
 * constructor with the third flag true.
 */
package com.pelviza.xctung.p2.update.handlers;

import com.pelviza.xctung.p2.update.internal.core.InstallFirmwaresTask;

import org.eclipse.e4.core.di.annotations.Execute;

public class LegacyFwInstallHandler {

	public LegacyFwInstallHandler() {
	}

	@Execute
	public void execute() {
		new InstallFirmwaresTask(false, false, true).start();
	}
}
