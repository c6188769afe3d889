/*
 * Mouse listener on each plain parameter value text. A press there collapses the selections in the
 * other text areas, so only the clicked one can keep a highlight.
 */
package com.pelviza.xctung.ui.packetview;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

final class ParameterTextSelector implements MouseListener {
	
	private PacketView owner;
	
	ParameterTextSelector(PacketView owner) {
		this.owner = owner;
	}
	
	@Override
	public void mouseUp(MouseEvent e) {
	}
	
	@Override
	public void mouseDown(MouseEvent e) {
		// The clicked control comes from the event, because one class serves every parameter text.
		Control clickText = (Control)e.widget;
		Control[] controls = owner.parametersComposite.getChildren();
		for (Control control:controls) {
			if ((control instanceof Text) && (clickText != null) && 
					(!clickText.equals(control)))
				((Text)control).setSelection(0);
		}
		if (clickText != null && !clickText.equals(owner.prettyText) && owner.prettyText != null)
			owner.prettyText.setSelection(0);
		// The hex text is skipped once it is disposed, as happens after clear.
		if (clickText != null && !clickText.equals(owner.hexText) && owner.hexText != null && !owner.hexText.isDisposed())
			owner.hexText.setSelection(0);
		if (clickText != null && !clickText.equals(owner.asciiText) && owner.asciiText != null)
			owner.asciiText.setSelection(0);
	}
	
	@Override
	public void mouseDoubleClick(MouseEvent e) {
	}


}
