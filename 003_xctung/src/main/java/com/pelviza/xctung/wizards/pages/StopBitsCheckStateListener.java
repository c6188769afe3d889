/*
 * Mirrors ticks in the stop-bits check list into the page's stopBitsValues list. A checked string
 * is added once and an unchecked one removed, after which the page revalidates and refreshes the
 * estimated discovery time.
 */
package com.pelviza.xctung.wizards.pages;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;

class StopBitsCheckStateListener implements ICheckStateListener {
	private PortSettingsPage page;
	StopBitsCheckStateListener(PortSettingsPage page) {this.page = page;}
	public void checkStateChanged(CheckStateChangedEvent event) {
		Object element = event.getElement();
		if (element != null && element instanceof String) {
			String checkedElement = (String)event.getElement();
			// The contains tests keep the list duplicate-free, so its size matches the number of
			// ticked items used by the estimate.
			if (event.getChecked() == true) {
				// Add to values.
				if (!page.stopBitsValues.contains(checkedElement))
					page.stopBitsValues.add(checkedElement);
			} else {
				// Remove from values.
				if (page.stopBitsValues.contains(checkedElement))
					page.stopBitsValues.remove(checkedElement);
			}
			page.validatePage();
			page.updateEstimate();
		}
	}
}
