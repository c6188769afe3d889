/*
 * ASCII tab page used on macOS; its setBounds override has an empty body, so calls from the tab
 * folder leave the composite's position and size unchanged.
 */
package com.pelviza.xctung.ui.consoles.dialogs;

import org.eclipse.swt.widgets.Composite;

class AsciiTabComposite extends Composite {

	@SuppressWarnings("unused")
	private AddPacketDialog dialog;
	
	AsciiTabComposite(AddPacketDialog dialog, Composite parent, int style) {
		super(parent, style);
		this.dialog = dialog;
	}
 
    @Override
    public void setBounds(int x, int y, int width, int height) {
    	// Bounds assigned by the tab folder are ignored.
	}
    
}
