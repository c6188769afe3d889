package com.pelviza.xctung.ui.chart;

/**
 * Redraws the throughput chart with its current data.
 */
final class ChartRefreshTask implements Runnable {

	private ChartPanel panel;

	ChartRefreshTask(ChartPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void run() {
		if (!panel.chartComposite.isDisposed())
			panel.chart.fireChartChanged();
	}
}
