/*
 * Keeps a legend check box of the throughput chart and the drawing of its data series in step when
 * the box is clicked.
 */
package com.pelviza.xctung.ui.chart;

import com.pelviza.xctung.ui.rangetest.models.DataSeries;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Shows or hides the series of a legend check box of the throughput chart.
 */
final class SeriesToggleListener extends SelectionAdapter {

	private ChartPanel panel;

	SeriesToggleListener(ChartPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void widgetSelected(SelectionEvent event) {
		Button checkBox = (Button)event.widget;
		// Each legend check box must carry its DataSeries as widget data, or this cast throws.
		DataSeries series = (DataSeries)checkBox.getData();
		series.setVisible(checkBox.getSelection());
		// The renderer is looked up by the series index and hidden through its series 0, so each
		// series is drawn by its own renderer.
		panel.chart.getXYPlot().getRenderer(series.getIndex()).setSeriesVisible(0, checkBox.getSelection());
	}
}
