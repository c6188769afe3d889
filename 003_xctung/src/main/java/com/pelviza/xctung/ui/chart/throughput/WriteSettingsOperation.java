/*
 * Writes the given settings to the local device inside a progress monitor after the throughput
 * test, using whatever values the settings hold when it runs.
 */
package com.pelviza.xctung.ui.chart.throughput;

import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.xbee.ui.operations.XBeeConfigurationUI;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Writes back the settings of the local device saved before the throughput test.
 */
final class WriteSettingsOperation implements IRunnableWithProgress {

	private ThroughputThread thread;
	private final ArrayList<AbstractXBeeSetting> settings;

	WriteSettingsOperation(ThroughputThread thread, ArrayList<AbstractXBeeSetting> settings) {
		this.thread = thread;
		this.settings = settings;
	}

	@Override
	public void run(IProgressMonitor monitor) {
		// One work unit per setting plus two; 3 settings give 5.
		monitor.beginTask("Post-Configuring module...", settings.size() + 2);
		XBeeConfigurationUI.writeSettings(thread.localDevice, settings, monitor, false, false);
		monitor.done();
	}
}
