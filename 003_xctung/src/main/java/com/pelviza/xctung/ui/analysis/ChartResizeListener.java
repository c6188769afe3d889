/*
 * Handles resizes of the chart container by passing the event to ControlAdapter's default handler,
 * which does nothing.
 */
package com.pelviza.xctung.ui.analysis;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

final class ChartResizeListener extends ControlAdapter {

	private SpectrumChart owner;
	
	ChartResizeListener(SpectrumChart owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void controlResized(ControlEvent e) {
		super.controlResized(e);
	}
}
