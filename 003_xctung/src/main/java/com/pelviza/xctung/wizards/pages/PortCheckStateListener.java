/*
 * Keeps PortSelectionPage's list of port names in step with the checkboxes, adding or removing one
 * name per check event. It then recomputes the error message and the page's completion state.
 */
package com.pelviza.xctung.wizards.pages;

import com.pelviza.xbee.XBee;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;

class PortCheckStateListener implements ICheckStateListener {
	
	//Attributes.
	private PortSelectionPage page;
	
	/**
	 * Constructor.
	 * 
	 * @param page The parent {@code PortSelectionPage}.
	 */
	PortCheckStateListener(PortSelectionPage page) {
		this.page = page;
	}

	@Override
	public void checkStateChanged(CheckStateChangedEvent evt) {
		Object obj = evt.getElement();
		// Events for anything other than a PortInfo row are ignored, leaving the list and the page
		// state untouched.
		if (obj == null || !(obj instanceof XBee.PortInfo))
			return;
		
		XBee.PortInfo element = (XBee.PortInfo)evt.getElement();
		// The contains checks stop duplicate names when a row is checked twice, and stop removal
		// of a name that is absent.
		if (evt.getChecked() && !page.selectedPorts.contains(element.getPortName())) 
			page.selectedPorts.add(element.getPortName());
		else if (!evt.getChecked() && page.selectedPorts.contains(element.getPortName()))
			page.selectedPorts.remove(element.getPortName());
		
		// The page is complete exactly when at least one port name remains selected.
		if (page.selectedPorts.size() == 0) {
			page.setErrorMessage("You must select at least one port to look for radio modules.");
			page.setPageComplete(false);
		} else {
			page.setErrorMessage(null);
			page.setPageComplete(true);
		}
	}
}
