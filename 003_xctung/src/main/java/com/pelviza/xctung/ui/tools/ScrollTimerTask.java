package com.pelviza.xctung.ui.tools;

import java.util.TimerTask;

/**
 * Applies a pending resize of the console session container, or scrolls the throughput chart to
 * its newest samples, on the display thread.
 */
final class ScrollTimerTask extends TimerTask implements Runnable {

	// Variables.
	private ConsoleSessionDialog dialog;
	private ThroughputDialog throughputDialog;
	private final int x;
	private final int y;
	private final int width;
	private final int height;

	/**
	 * Class constructor.
	 * 
	 * @param dialog The console session dialog.
	 * @param x The new x coordinate of the container.
	 * @param y The new y coordinate of the container.
	 * @param width The new width of the container.
	 * @param height The new height of the container.
	 */
	ScrollTimerTask(ConsoleSessionDialog dialog, int x, int y, int width, int height) {
		this.dialog = dialog;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Class constructor.
	 * 
	 * @param dialog The throughput dialog.
	 */
	ScrollTimerTask(ThroughputDialog dialog) {
		this.throughputDialog = dialog;
		this.x = this.y = this.width = this.height = 0;
	}

	@Override
	public void run() {
		if (throughputDialog != null) {
			throughputDialog.chart.redrawChart();
			return;
		}
		if (dialog.consoleContainer == null || dialog.consoleContainer.isDisposed())
			return;
		dialog.consoleContainer.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (dialog.consoleContainer.isDisposed())
					return;
				((ConsoleContainer)dialog.consoleContainer).resizing = true;
				dialog.consoleContainer.setBounds(x, y, width, height);
			}
		});
	}
}
