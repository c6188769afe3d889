/*
 * Handles the Deselect all button by emptying all five selection lists and unticking every viewer.
 * Validation then reports the baud-rate error first, and the estimate shows 00:00.
 */
package com.pelviza.xctung.wizards.pages;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class DeselectAllSettingsListener implements SelectionListener {
	private PortSettingsPage page;
	DeselectAllSettingsListener(PortSettingsPage page) {this.page = page;}
	public void widgetSelected(SelectionEvent event) {
		page.baudRateValues.clear();
		page.dataBitsValues.clear();
		page.parityValues.clear();
		page.stopBitsValues.clear();
		page.flowControlValues.clear();
		// The lists and the check marks are cleared separately, because setAllChecked changes only
		// the viewer and does not reach the check-state listeners.
		page.baudRateViewer.setAllChecked(false);
		page.dataBitsViewer.setAllChecked(false);
		page.parityViewer.setAllChecked(false);
		page.stopBitsViewer.setAllChecked(false);
		page.flowControlViewer.setAllChecked(false);
		page.validatePage();
		page.updateEstimate();
	}
	public void widgetDefaultSelected(SelectionEvent event) {}
}
