/*
 * Restores the module settings saved before the spectrum scan by asking SpectrumAnalysisThread for
 * a write operation over the thread and the settings list, then passing that operation to
 * runOperation with a progress dialog on the active shell.
 */
package com.pelviza.xctung.ui.views.spectrum;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

import java.util.ArrayList;

/**
 * Writes back, in a progress dialog, the module settings saved before the spectrum analysis.
 */
final class PostConfigureDialogRunnable implements Runnable {

	private SpectrumAnalysisThread thread;
	/**
	 * Holds the caller's list by reference, so later changes to the list reach the write
	 * operation.
	 */
	private final ArrayList<AbstractXBeeSetting> settings;

	PostConfigureDialogRunnable(SpectrumAnalysisThread thread, ArrayList<AbstractXBeeSetting> settings) {
		this.thread = thread;
		this.settings = settings;
	}

	@Override
	public void run() {
		SpectrumAnalysisThread.runOperation(thread, SpectrumAnalysisThread.createWriteOperation(thread, settings),
				new GenericXBeeProgressDialog(XctungPlugin.getStandardDisplay().getActiveShell(), "Post-Configuring module...", 2));
	}
}
