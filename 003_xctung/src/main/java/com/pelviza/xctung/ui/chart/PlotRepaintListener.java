package com.pelviza.xctung.ui.chart;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jfree.chart.plot.XYPlot;

final class PlotRepaintListener implements Listener {

	private ChartPanel panel;

	/**
	 * Creates a PlotRepaintListener.
	 * 
	 * @param panel
	 */
	PlotRepaintListener(ChartPanel panel) {
		this.panel = panel;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
	 */
	@Override
	public final void handleEvent(Event event) {
		// Without a chart there is no plot whose waiters need waking.
		if (panel.chart == null)
			return;
		// notifyAll requires holding the plot's monitor. Any thread waiting on the plot resumes
		// after every event this listener receives.
		XYPlot plot = panel.chart.getXYPlot();
		// Wake up the threads waiting on the plot.
		synchronized(plot) {
			plot.notifyAll();
		}
	}

}
