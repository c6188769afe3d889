/*
 * Handles the Set defaults button by replacing every selection with the page's default lists. It
 * empties the five selection lists, ticks only the default strings in each viewer, and copies the
 * resulting ticks back into the lists. It then revalidates the page and updates the estimate.
 */
package com.pelviza.xctung.wizards.pages;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class SetDefaultSettingsListener implements SelectionListener {
	private PortSettingsPage page;
	SetDefaultSettingsListener(PortSettingsPage page) {this.page = page;}
	public void widgetSelected(SelectionEvent event) {
		page.baudRateValues.clear();
		page.dataBitsValues.clear();
		page.parityValues.clear();
		page.stopBitsValues.clear();
		page.flowControlValues.clear();
		// setCheckedElements unticks every other item in the viewer. A default string absent from
		// the viewer input would not be ticked and so would never reach the list.
		page.baudRateViewer.setCheckedElements(PortSettingsPage.BAUD_RATES_DEFAULT.toArray(new String[PortSettingsPage.BAUD_RATES_DEFAULT.size()]));
		page.dataBitsViewer.setCheckedElements(PortSettingsPage.DATA_BITS_DEFAULT.toArray(new String[PortSettingsPage.DATA_BITS_DEFAULT.size()]));
		page.parityViewer.setCheckedElements(PortSettingsPage.PARITY_DEFAULT.toArray(new String[PortSettingsPage.PARITY_DEFAULT.size()]));
		page.stopBitsViewer.setCheckedElements(PortSettingsPage.STOP_BITS_DEFAULT.toArray(new String[PortSettingsPage.STOP_BITS_DEFAULT.size()]));
		page.flowControlViewer.setCheckedElements(PortSettingsPage.FLOW_CONTROL_DEFAULT.toArray(new String[PortSettingsPage.FLOW_CONTROL_DEFAULT.size()]));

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
		page.updateEstimate();
		
		// With the defaults, the product of the counts is 2, so the label reads 00:10 and
		// validation succeeds because every list holds one entry or more.
		page.validatePage();
		page.updateEstimate();
	}
	public void widgetDefaultSelected(SelectionEvent event) {}
}
