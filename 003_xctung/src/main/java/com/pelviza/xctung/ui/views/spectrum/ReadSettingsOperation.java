/*
 * Prepares a module for the spectrum scan and remembers what it changes. Every given setting is
 * read from thread.device first. The current SC, SD and CM values are then saved into fields of
 * the shared SpectrumAnalysisThread, SC is set to enable all channels and SD is set to 0. Only SC
 * and SD are written back.
 */
package com.pelviza.xctung.ui.views.spectrum;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.xbee.ui.operations.XBeeConfigurationUI;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Reads the settings the spectrum analysis changes, keeps their values to restore them later,
 * and sets them for the scan: every channel enabled (SC) and no scan delay (SD).
 */
final class ReadSettingsOperation implements IRunnableWithProgress {

	private SpectrumAnalysisThread thread;
	private final ArrayList<AbstractXBeeSetting> settings;

	ReadSettingsOperation(SpectrumAnalysisThread thread, ArrayList<AbstractXBeeSetting> settings) {
		this.thread = thread;
		this.settings = settings;
	}

	@Override
	public void run(IProgressMonitor monitor) {
		// The work total is two units per setting plus two; for example, 5 settings give 12 units.
		monitor.beginTask("Pre-Configuring module...", settings.size() * 2 + 2);
		XBeeConfigurationUI.readSettings(thread.device, settings, monitor, true);
		ArrayList<AbstractXBeeSetting> changed = new ArrayList<AbstractXBeeSetting>();
		if (thread.scSetting != null) {
			thread.scValue = thread.scSetting.getXBeeValue();
			// ZigBee gets the mask 7FFF and every other protocol FFFF, after the old value is
			// saved above.
			thread.scSetting.setCurrentValue(thread.device.getXBeeProtocol() == XBeeProtocol.ZIGBEE ? "7FFF" : "FFFF");
			changed.add(thread.scSetting);
		}
		if (thread.sdSetting != null) {
			thread.sdValue = thread.sdSetting.getXBeeValue();
			thread.sdSetting.setCurrentValue("0");
			changed.add(thread.sdSetting);
		}
		// CM is only saved here; it is never changed or added to the write list.
		if (thread.cmSetting != null)
			thread.cmValue = thread.cmSetting.getXBeeValue();
		// With neither an SC nor an SD setting, nothing is written.
		if (!changed.isEmpty())
			XBeeConfigurationUI.writeSettings(thread.device, changed, monitor, false, false);
		monitor.done();
	}
}
