package com.pelviza.xctung.ui.chart;

import com.pelviza.xctung.XctungPlugin;

final class ElapsedTimerThread extends Thread {

	TransferStatsPanel panel;

	/**
	 * Creates an ElapsedTimerThread.
	 * 
	 * @param panel
	 */
	ElapsedTimerThread(TransferStatsPanel panel) {
		this.panel = panel;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public final void run() {
		// running becomes true only when this thread begins, so a stop() made before that point is
		// overridden.
		panel.running = true;

		// Save timer start.
		long timerStart = System.currentTimeMillis();

		// Loop.
		while (panel.running) {
			// Get the elapsed millis.
			long elapsed = System.currentTimeMillis() - timerStart;

			// Update elapsed time value.
			XctungPlugin.getStandardDisplay().asyncExec(new ElapsedUpdater(this, elapsed));

			// Pause the thread for 500ms.
			try {
				// Interrupts are ignored, so only running = false ends the loop. Elapsed time is
				// measured from timerStart, so sleep delays do not accumulate.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// Nothing to do.
			}
		}
	}

}
