/*
 * Queued by ElapsedTimerThread through asyncExec, it writes one elapsed-time sample to the stats
 * panel's label on the display thread.
 */
package com.pelviza.xctung.ui.chart;

final class ElapsedUpdater implements Runnable {

	private ElapsedTimerThread parent;
	private final long elapsed;

	/**
	 * Creates an ElapsedUpdater.
	 * 
	 * @param parent
	 * @param elapsed
	 */
	ElapsedUpdater(ElapsedTimerThread parent, long elapsed) {
		this.parent = parent;
		this.elapsed = elapsed;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// A disposed label clears running, which ends the timer thread's loop.
		if (parent.panel.elapsedValue.isDisposed()) {
			parent.panel.running = false;
			return;
		}
		parent.panel.elapsedValue.setText(TransferStatsPanel.formatElapsed(elapsed));
	}

}
