/*
 * On each resize of the chart composite, wakes all threads waiting on the plot's monitor. It does
 * nothing while no chart exists.
 */
package com.pelviza.xctung.ui.analysis;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jfree.chart.plot.CategoryPlot;

final class PlotNotifyListener implements Listener {

	private SpectrumChart owner;
	
	PlotNotifyListener(SpectrumChart owner) {
		this.owner = owner;
	}
	
	@Override
	public final void handleEvent(Event event) {
		if (owner.chart == null) {
			return;
		}
		CategoryPlot plot = owner.chart.getCategoryPlot();
		// notifyAll is only legal while holding the plot's monitor.
		synchronized (plot) {
			plot.notifyAll();
		}
	}
}
