/*
 * Resize listener tied to a ChartPanel; its controlResized only passes the event to the
 * ControlAdapter default, which has an empty body, so a resize does no extra work here.
 */
package com.pelviza.xctung.ui.chart;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

final class ControlResizeAdapter extends ControlAdapter  {

	private ChartPanel panel;

	/**
	 * Creates a ControlResizeAdapter.
	 * 
	 * @param panel
	 */
	ControlResizeAdapter(ChartPanel panel) {
		this.panel = panel;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.ControlAdapter#controlResized(org.eclipse.swt.events.ControlEvent)
	 */
	@Override
	public final void controlResized(ControlEvent e) {
		super.controlResized(e);
	}

}
