package com.pelviza.xctung.uicomponents.providers;

import org.eclipse.swt.widgets.Control;

/**
 * Interface to get the hover content for the SWT components.
 *
 */
public interface IControlHoverContentProvider {
	
	/**
	 * Returns the hover content for the SWT control.
	 * 
	 * @return the hover content for this Control
	 */
	public String getHoverContent(Control control);
}
