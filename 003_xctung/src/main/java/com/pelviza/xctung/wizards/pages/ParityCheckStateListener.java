/*
 * Mirrors ticks in the parity check list into the page's parityValues list. Checking appends the
 * string if absent and unchecking removes it, then the page is revalidated and the estimated time
 * redrawn.
 */
package com.pelviza.xctung.wizards.pages;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;

class ParityCheckStateListener implements ICheckStateListener {
	private PortSettingsPage page;
	ParityCheckStateListener(PortSettingsPage page) {this.page = page;}
	public void checkStateChanged(CheckStateChangedEvent event) {
		Object element = event.getElement();
		if (element != null && element instanceof String) {
			String checkedElement = (String)event.getElement();
			// The contains checks prevent duplicates, which would inflate the parity count used by
			// the estimate.
			if (event.getChecked() == true) {
				// Add to values.
				if (!page.parityValues.contains(checkedElement))
					page.parityValues.add(checkedElement);
			} else {
				// Remove from values.
				if (page.parityValues.contains(checkedElement))
					page.parityValues.remove(checkedElement);
			}
			page.validatePage();
			page.updateEstimate();
		}
	}
}
