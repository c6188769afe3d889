/*
 * Drains the throughput records queued on the dialog into the instant and average speed chart
 * series, shows the latest pair in the results panel, then redraws the chart; does nothing once
 * the start button is disposed.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.ui.chart.throughput.ThroughputRecord;
import java.util.Date;
import org.jfree.data.time.Millisecond;

/**
 * Adds the transfer ratio samples of the running throughput test to the chart and the results.
 */
final class AsyncRefreshRunnable implements Runnable {

	private ThroughputDialog dialog;

	AsyncRefreshRunnable(ThroughputDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		if (dialog.startButton.isDisposed())
			return;
		ThroughputRecord record;
		ThroughputRecord last = null;
		// Each record is stamped with the time it is drained, not when it was measured.
		while ((record = (ThroughputRecord)dialog.records.poll()) != null) {
			Millisecond now = new Millisecond(new Date());
			dialog.transferSeries.addData(now, record.getInstantSpeed());
			dialog.avgSeries.addData(now, record.getAverageSpeed());
			last = record;
		}
		// With an empty queue the ratios keep their previous values, but the chart still redraws.
		if (last != null)
			dialog.resultsPanel.setRatios(last.getInstantSpeed(), last.getAverageSpeed());
		dialog.chart.redrawChart();
	}
}
