/*
 * Dispose listener that, once its widget is disposed, also disposes the dialog's hover control if
 * one exists.
 */
package com.pelviza.xctung.ui.chart;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class HoverDisposeListener implements DisposeListener {

	private ThroughputPayloadDialog panel;

	/**
	 * Creates a HoverDisposeListener.
	 * 
	 * @param panel
	 */
	HoverDisposeListener(ThroughputPayloadDialog panel) {
		this.panel = panel;
	}
 
	@Override
	public final void widgetDisposed(DisposeEvent e) {
		if (panel.hoverControl != null)
			panel.hoverControl.dispose();
	}

}
