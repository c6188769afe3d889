/*
 * Handles the "Select all" button: it checks every row and rebuilds the page's list of port names
 * from the rows the viewer reports as checked.
 */
package com.pelviza.xctung.wizards.pages;

import com.pelviza.xbee.XBee;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class SelectAllPortsListener implements SelectionListener {

	//Attributes.
	private PortSelectionPage page;
	
	SelectAllPortsListener(PortSelectionPage page) {
		this.page = page;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		page.selectedPorts.clear();
		page.portViewer.setAllChecked(true);
		// The names are read back from the viewer, so the list matches exactly what is checked,
		// with no duplicates.
		for (Object obj: page.portViewer.getCheckedElements()) {
			page.selectedPorts.add(((XBee.PortInfo)obj).getPortName());
		}
		// An empty table yields no names, so the error is shown and the page stays incomplete.
		if (page.selectedPorts.size() == 0) {
			page.setErrorMessage("You must select at least one port to look for radio modules.");
			page.setPageComplete(false);
		} else {
			page.setErrorMessage(null);
			page.setPageComplete(true);
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// Do nothing.
	}
}
