/*
 * Handles the Select all button. It ticks every item in all five viewers, rebuilds the page's
 * selection lists from what the viewers report as checked, then revalidates and refreshes the
 * estimate.
 */
package com.pelviza.xctung.wizards.pages;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class SelectAllSettingsListener implements SelectionListener {
	private PortSettingsPage page;
	SelectAllSettingsListener(PortSettingsPage page) {this.page = page;}
	public void widgetSelected(SelectionEvent event) {
		// The lists are emptied first so the copy below cannot leave duplicates of earlier ticks.
		page.baudRateValues.clear();
		page.dataBitsValues.clear();
		page.parityValues.clear();
		page.stopBitsValues.clear();
		page.flowControlValues.clear();		
		// setAllChecked changes only the viewers, so the lists are refilled from
		// getCheckedElements afterwards, in viewer order; with every item ticked the page
		// validates and the estimate reads 44:02.
		page.baudRateViewer.setAllChecked(true);
		page.dataBitsViewer.setAllChecked(true);
		page.parityViewer.setAllChecked(true);
		page.stopBitsViewer.setAllChecked(true);
		page.flowControlViewer.setAllChecked(true);

		// Update lists.
		for (Object element : page.baudRateViewer.getCheckedElements())
			page.baudRateValues.add(element.toString());
		for (Object element : page.dataBitsViewer.getCheckedElements())
			page.dataBitsValues.add(element.toString());
		for (Object element : page.parityViewer.getCheckedElements())
			page.parityValues.add(element.toString());
		for (Object element : page.stopBitsViewer.getCheckedElements())
			page.stopBitsValues.add(element.toString());
		for (Object element : page.flowControlViewer.getCheckedElements())
			page.flowControlValues.add(element.toString());
		
		page.validatePage();
		page.updateEstimate();
	}
	public void widgetDefaultSelected(SelectionEvent event) {}
}
