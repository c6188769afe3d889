/*
 * Reads the dialog's packet and byte counts on the timer thread and shows them on the display
 * thread.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.XctungPlugin;
import java.util.TimerTask;

/**
 * Shows the packets and bytes sent by the running throughput test.
 */
final class StatisticsTimerTask extends TimerTask {

	private ThroughputDialog dialog;

	StatisticsTimerTask(ThroughputDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		// Copied into finals so the posted runnable shows the values as they were when this task
		// ran.
		final long packets = dialog.packetCount;
		final long bytes = dialog.byteCount;
		XctungPlugin.getStandardDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				// The dialog may have closed before the posted runnable runs.
				if (!dialog.counters.isDisposed())
					dialog.counters.setCounters(packets, bytes);
			}
		});
	}
}
