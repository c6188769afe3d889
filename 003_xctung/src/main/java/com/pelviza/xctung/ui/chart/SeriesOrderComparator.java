package com.pelviza.xctung.ui.chart;

import com.pelviza.xctung.ui.rangetest.models.DataSeries;

import java.util.Comparator;

/**
 * Sorts DataSeries by ascending slot index, as ChartPanel does when laying out its series
 * checkboxes in plot dataset order.
 */
final class SeriesOrderComparator implements Comparator{
	
	private ChartPanel panel;

	SeriesOrderComparator(ChartPanel writer) {
		panel = writer;
	}

	public final int compare(Object obj1, Object obj2) {
		DataSeries series1 = (DataSeries)obj1;
		DataSeries series2 = (DataSeries)obj2;
		return series1.getIndex() - series2.getIndex();
	}
}
