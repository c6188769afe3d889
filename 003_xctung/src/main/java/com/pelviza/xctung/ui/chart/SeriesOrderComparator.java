package com.pelviza.xctung.ui.chart;

import com.pelviza.xctung.ui.c.a.DataSeries2;

import java.util.Comparator;

final class SeriesOrderComparator implements Comparator{
	
	private ChartPanel panel;

	SeriesOrderComparator(ChartPanel writer) {
		panel = writer;
	}

	/**
	 * Sorts by ascending slot. Slots from addSeries lie in 0..maxSeries-1, so the subtraction
	 * cannot overflow.
	 */
	public final int compare(Object obj1, Object obj2) {
		DataSeries2 series1 = (DataSeries2)obj1;
		DataSeries2 series2 = (DataSeries2)obj2;
		return series1.getSlot() - series2.getSlot();
	}
}
