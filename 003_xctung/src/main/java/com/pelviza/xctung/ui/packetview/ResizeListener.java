/*
 * Listens for size changes of the scrolled composite and reschedules the viewer refresh.
 */
package com.pelviza.xctung.ui.packetview;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;

final class ResizeListener implements ControlListener {
	
	private PacketView owner;
	
	ResizeListener(PacketView owner) {
		this.owner = owner;
	}
	
	/**
	 * @see org.eclipse.swt.events.ControlListener#controlMoved(org.eclipse.swt.events.ControlEvent)
	 */
	@Override
	public void controlMoved(ControlEvent e) {
		// Do nothing.
	}
	
	/**
	 * @see org.eclipse.swt.events.ControlListener#controlResized(org.eclipse.swt.events.ControlEvent)
	 */
	@Override
	public void controlResized(ControlEvent e) {
		// built is true only after show has filled the viewer. Each new resize cancels the pending
		// refresh and restarts its 200 ms delay.
		if (owner.built)
			owner.scheduleRefresh();
	}

}
