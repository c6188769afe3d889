package com.pelviza.xctung.ui.views.spectrum;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

import java.util.ArrayList;

/**
 * Prepares the module for the spectrum analysis in a progress dialog: its settings are read and
 * saved, then set for the scan.
 */
final class SettingsRunnable implements Runnable {

	private SpectrumAnalysisThread thread;
	private final ArrayList<AbstractXBeeSetting> settings;

	SettingsRunnable(SpectrumAnalysisThread thread, ArrayList<AbstractXBeeSetting> settings) {
		this.thread = thread;
		this.settings = settings;
	}

	@Override
	public void run() {
		SpectrumAnalysisThread.runOperation(thread, SpectrumAnalysisThread.createReadOperation(thread, settings),
				new GenericXBeeProgressDialog(XctungPlugin.getStandardDisplay().getActiveShell(), "Pre-Configuring module...", 2));
	}
}
