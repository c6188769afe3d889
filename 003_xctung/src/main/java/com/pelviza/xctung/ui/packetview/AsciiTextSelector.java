/*
 * Mouse listener on the ASCII data text that collapses other text selections in the packet viewer
 * on each press, so the highlight is left only where the user is selecting.
 */
package com.pelviza.xctung.ui.packetview;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

final class AsciiTextSelector implements MouseListener {
	
	private PacketView owner;
	
	AsciiTextSelector(PacketView owner) {
		this.owner = owner;
	}
	
	@Override
	public void mouseUp(MouseEvent e) {
	}
	
	@Override
	public void mouseDown(MouseEvent e) {
		// The ASCII text is treated as the clicked widget, whichever control raised the event.
		Text clickText = owner.asciiText;
		Control[] controls = owner.parametersComposite.getChildren();
		// Only direct Text children, the plain parameter values, are reached; the data texts sit
		// inside a tab folder.
		for (Control control:controls) {
			if ((control instanceof Text) && (clickText != null) && 
					(!clickText.equals(control)))
				((Text)control).setSelection(0);
		}
		if (clickText != null && !clickText.equals(owner.prettyText) && owner.prettyText != null)
			owner.prettyText.setSelection(0);
		if (clickText != null && !clickText.equals(owner.hexText) && owner.hexText != null && !owner.hexText.isDisposed())
			owner.hexText.setSelection(0);
		if (clickText != null && !clickText.equals(owner.asciiText) && owner.asciiText != null)
			owner.asciiText.setSelection(0);
	}
	
	public void mouseDoubleClick(MouseEvent e) {
	}


}
