package com.pelviza.xctung.ui.chart.throughput;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

import java.util.ArrayList;

/**
 * Prepares the local device, in AT mode, for the throughput test in a progress dialog.
 */
final class ReadSettingsRunnable implements Runnable {

	private ThroughputThread thread;
	private final ArrayList settings;

	ReadSettingsRunnable(ThroughputThread thread, ArrayList settings) {
		this.thread = thread;
		this.settings = settings;
	}

	@Override
	public void run() {
		ThroughputThread.runOperation(thread, ThroughputThread.createReadOperation(thread, settings),
				new GenericXBeeProgressDialog(XctungPlugin.getStandardDisplay().getActiveShell(), "Pre-Configuring module...", 2));
	}
}
