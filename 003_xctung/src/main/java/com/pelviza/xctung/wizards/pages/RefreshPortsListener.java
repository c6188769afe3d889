/*
 * Reloads the port list when the refresh button is pressed. Ports that were checked and still
 * exist stay checked and selected; ports that have disappeared are dropped from the selection.
 */
package com.pelviza.xctung.wizards.pages;

import com.pelviza.xbee.XBee;
import com.pelviza.xctung.XctungPlugin;

import java.util.ArrayList;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class RefreshPortsListener implements SelectionListener {
	
	//Attributes.
	private PortSelectionPage page;

	RefreshPortsListener(PortSelectionPage page) {
		this.page = page;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		// The names are copied before selectedPorts is cleared, because that list is reused and
		// rebuilt below.
		ArrayList<String> oldCheckedPorts = new ArrayList<String>(page.selectedPorts.size());
		for (String portName: page.selectedPorts)
			oldCheckedPorts.add(new String(portName));
		
		// Reload the list of ports, keeping the previously checked ones.
		page.portViewer.getTable().clearAll();
		page.selectedPorts.clear();
		if (page.comPorts != null)
			page.comPorts.clear();
		// Unlike the first load, this call runs directly on the UI thread without a progress
		// dialog.
		page.comPorts = XctungPlugin.getDefault().getCOMPorts();
		if (page.comPorts != null) {
			page.portViewer.setInput(page.comPorts);
			for (XBee.PortInfo port: page.comPorts) {
				// For example, with COM1 and COM3 checked and new ports COM1 and COM4, only COM1
				// is re-checked and selected, so the page stays complete.
				if (oldCheckedPorts.contains(port.getPortName())) {
					page.portViewer.setChecked(port, true);
					// Add the port to the selected list.
					page.selectedPorts.add(port.getPortName());
				}
			}
		}
		// A null port list leaves nothing selected, so the error is shown.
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
