/*
 * Writes the given settings list to thread.device in one call under a progress monitor, then ends
 * the task; no value is read or changed here.
 */
package com.pelviza.xctung.ui.views.spectrum;

import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.xbee.ui.operations.XBeeConfigurationUI;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Writes back the module settings saved before the spectrum analysis.
 */
final class WriteSettingsOperation implements IRunnableWithProgress {

	private SpectrumAnalysisThread thread;
	private final ArrayList<AbstractXBeeSetting> settings;

	WriteSettingsOperation(SpectrumAnalysisThread thread, ArrayList<AbstractXBeeSetting> settings) {
		this.thread = thread;
		this.settings = settings;
	}

	@Override
	public void run(IProgressMonitor monitor) {
		// The work total is the number of settings plus two; for example, 3 settings give 5 units.
		monitor.beginTask("Post-Configuring module...", settings.size() + 2);
		// The same two false flags are passed as in the pre-configure write.
		XBeeConfigurationUI.writeSettings(thread.device, settings, monitor, false, false);
		monitor.done();
	}
}
