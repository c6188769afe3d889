package com.pelviza.xctung.ui.chart.throughput;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

import java.util.ArrayList;

/**
 * Writes back, in a progress dialog, the settings of the local device saved before the throughput test.
 */
final class RestoreAtSettingsRunnable implements Runnable {

	private ThroughputThread thread;
	private final ArrayList settings;

	RestoreAtSettingsRunnable(ThroughputThread thread, ArrayList settings) {
		this.thread = thread;
		this.settings = settings;
	}

	@Override
	public void run() {
		ThroughputThread.runOperation(thread, ThroughputThread.createWriteOperation(thread, settings),
				new GenericXBeeProgressDialog(XctungPlugin.getStandardDisplay().getActiveShell(), "Post-Configuring module...", 2));
	}
}
