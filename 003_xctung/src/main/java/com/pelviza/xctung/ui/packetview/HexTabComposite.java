/*
 * Border composite for the HEX data tab, which PacketView creates only on macOS.
 */
package com.pelviza.xctung.ui.packetview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

final class HexTabComposite extends Composite {

	private PacketView owner;
	
	HexTabComposite(PacketView owner, Composite parent, int flags) {
		super(parent, SWT.BORDER);
		this.owner = owner;
	}
	
	/**
	 * Dropping every call stops layouts and the tab folder from moving or resizing it.
	 */
	@Override
	public void setBounds(int x, int y, int width, int height) {
		// Do not allow auto resizing.
	}

}
