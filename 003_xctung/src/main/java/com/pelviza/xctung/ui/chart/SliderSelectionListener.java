package com.pelviza.xctung.ui.chart;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Forwards each slider selection change to ChartPanel.updateDomainRange, which moves the chart's
 * time window to the new position.
 */
final class SliderSelectionListener extends SelectionAdapter {
	private ChartPanel panel;
	
	SliderSelectionListener(ChartPanel panel) {
		this.panel = panel;
	}
	
	public final void widgetSelected(SelectionEvent event) {
		/* Slider range has changed */
		panel.updateDomainRange();
	}
}
