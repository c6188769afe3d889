/*
 * Handles the "Deselect all" button on PortSelectionPage. It empties the page's list of selected
 * port names and unchecks every row in the table.
 */
package com.pelviza.xctung.wizards.pages;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class DeselectAllPortsListener implements SelectionListener {
	
	//Attributes.
	private PortSelectionPage page;
	
	DeselectAllPortsListener(PortSelectionPage page) {
		this.page = page;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		page.selectedPorts.clear();
		page.portViewer.setAllChecked(false);
		// The list was just cleared, so this branch always runs: it shows the error and marks the
		// page incomplete.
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
