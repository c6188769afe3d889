/*
 * Information control used as a hover popup that records its own disposal, so hover listeners can
 * skip it, and lays out its content on white with 5-pixel margins.
 */
package com.pelviza.xctung.uicomponents.widgets;

import com.pelviza.xctung.uicomponents.colors.ColorsPalette;

import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Simplified information control that tracks its disposal.
 *
 */
@SuppressWarnings("restriction")
public class XBeeDefaultInformationControl extends DefaultInformationControl {
	
	private boolean fDisposed = false;

	/**
	 * @see org.eclipse.jface.text.DefaultInformationControl
	 */
	public XBeeDefaultInformationControl(Shell parentShell) {
		super(parentShell, (String) null);
	}
	
	@Override
	public void dispose() {
		// Set before the superclass call so isDisposed reports true even if that call throws.
		fDisposed = true;
		super.dispose();
	}
	
	public boolean isDisposed() {
		return fDisposed;
	}
	
	@Override
	protected void createContent(Composite parent) {
		super.createContent(parent);
		// The casts below throw ClassCastException unless the parent's layout is a FillLayout
		// after super.createContent.
		setBackgroundColor(ColorsPalette.COLOR_WHITE.getColor());
		((FillLayout)parent.getLayout()).marginWidth = 5;
		((FillLayout)parent.getLayout()).marginHeight = 5;
	}
}
