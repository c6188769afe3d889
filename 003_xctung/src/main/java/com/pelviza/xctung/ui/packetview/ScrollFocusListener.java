/*
 * Mouse listener shared by the viewer's labels, texts and content composite that moves keyboard
 * focus to the scrolled composite on each press.
 */
package com.pelviza.xctung.ui.packetview;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;

final class ScrollFocusListener implements MouseListener {
	
	private PacketView owner;
	
	ScrollFocusListener(PacketView owner) {
		this.owner = owner;
	}
	
	/**
	 * @see org.eclipse.swt.events.MouseListener#mouseDown(org.eclipse.swt.events.MouseEvent)
	 */
	public void mouseDown(MouseEvent e) {
		// forceFocus directs keyboard events to the scrolled composite until focus moves
		// elsewhere.
		owner.scroll.forceFocus();
	}
	
	/**
	 * @see org.eclipse.swt.events.MouseListener#mouseUp(org.eclipse.swt.events.MouseEvent)
	 */
	public void mouseUp(MouseEvent e) {
		// Do nothing.
	}
	
	/**
	 * @see org.eclipse.swt.events.MouseListener#mouseDoubleClick(org.eclipse.swt.events.MouseEvent)
	 */
	public void mouseDoubleClick(MouseEvent e) {
		// Do nothing.
	}

}
