/*
 * Starts a new firmware install task each time the command executes, with both flags false.
 */
package com.pelviza.xctung.p2.update.handlers;

import com.pelviza.xctung.p2.update.internal.core.InstallFirmwaresTask;

import org.eclipse.e4.core.di.annotations.Execute;

public class FwInstallHandler {

	public FwInstallHandler() {
	}

	@Execute
	public void execute() {
		new InstallFirmwaresTask(false, false).start();
	}
}
