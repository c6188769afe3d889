package com.pelviza.xctung.ui.chart;

import org.jfree.data.Range;

/**
 * Updates the time axis and the time slider of the throughput chart to the data of its series:
 * the visible range (0 for all) ends at the newest sample unless the scroll is locked.
 */
final class ChartUpdateTask implements Runnable {

	private ChartPanel panel;

	ChartUpdateTask(ChartPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void run() {
		if (panel.chartComposite.isDisposed())
			return;
		long minTime = panel.getMinTime();
		long maxTime = panel.getMaxTime();
		if (panel.visibleRange <= 0 || maxTime - minTime <= panel.visibleRange) {
			panel.timeSlider.setVisible(false);
			panel.chart.getXYPlot().getDomainAxis().setAutoRange(true);
		} else {
			int steps = (int)((maxTime - minTime - panel.visibleRange) / panel.sliderStep) + 1;
			panel.timeSlider.setMaximum(steps + panel.timeSlider.getThumb());
			panel.timeSlider.setVisible(true);
			if (!panel.lockScroll)
				panel.timeSlider.setSelection(steps);
			if (!panel.lockScroll)
				panel.chart.getXYPlot().getDomainAxis().setRange(new Range(maxTime - panel.visibleRange, maxTime));
			else
				panel.updateDomainRange();
		}
		if (panel.lockScrollButton != null && !panel.lockScrollButton.isDisposed())
			panel.lockScrollButton.setVisible(panel.timeSlider.isVisible());
		ChartPanel.relayout(panel.panel);
	}
}
