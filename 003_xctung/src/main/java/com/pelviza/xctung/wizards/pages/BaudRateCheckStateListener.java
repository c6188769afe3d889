/*
 * Keeps the page's baud-rate selection list in step with the baud-rate check list. Each time a
 * string item is ticked or unticked, it is added to or removed from the list, and then the page is
 * revalidated and its time estimate refreshed.
 */
package com.pelviza.xctung.wizards.pages;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;

class BaudRateCheckStateListener implements ICheckStateListener {
	private PortSettingsPage page;
	BaudRateCheckStateListener(PortSettingsPage page) {this.page = page;}
	public void checkStateChanged(CheckStateChangedEvent event) {
		Object element = event.getElement();
		if (element != null && element instanceof String) {
			String checkedElement = (String)event.getElement();
			// The contains tests keep the list free of duplicates, so repeated events for the same
			// item leave it unchanged.
			if (event.getChecked() == true) {
				// Add to values.
				if (!page.baudRateValues.contains(checkedElement))
					page.baudRateValues.add(checkedElement);
			} else {
				// Remove from values.
				if (page.baudRateValues.contains(checkedElement))
					page.baudRateValues.remove(checkedElement);
			}
			page.validatePage();
			page.updateEstimate();
		}
	}
}
