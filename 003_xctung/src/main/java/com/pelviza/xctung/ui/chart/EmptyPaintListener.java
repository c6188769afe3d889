/*
 * Paint listener bound to a ThroughputPayloadDialog whose paintControl has an empty body, so each
 * paint event it receives changes nothing in the control's drawing.
 */
package com.pelviza.xctung.ui.chart;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;

final class EmptyPaintListener implements PaintListener {

	private ThroughputPayloadDialog panel;

	/**
	 * Creates an EmptyPaintListener.
	 * 
	 * @param panel
	 */
	EmptyPaintListener(ThroughputPayloadDialog panel) {
		this.panel = panel;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.PaintListener#paintControl(org.eclipse.swt.events.PaintEvent)
	 */
	@Override
	public final void paintControl(PaintEvent e) {
	}

}
