/*
 * Responds to a choice in the panel's remote-type combo by putting one of four address inputs on
 * top of the panel's stacked address area, then re-running the panel's selection check. It reads
 * and writes the panel's fields directly. The panel must therefore have built the combo, the stack
 * with a StackLayout and all four inputs before any selection event arrives.
 */
package com.pelviza.xctung.ui.tools.devices;

import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * This class implements the SelectionListener Interface
 * for the Address Mode Combo.
 */
final class AddressModeSelectionListener implements SelectionListener {
	
	private DeviceSelectionPanel dialog;
	
	/**
	 * Instantiate this object.
	 */
	AddressModeSelectionListener(DeviceSelectionPanel dialog) {
		this.dialog = dialog;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override 
	public final void widgetSelected(SelectionEvent event) {
		// Matching is by exact combo text, so text that is none of the four labels leaves the
		// stack's top control unchanged.
		if (dialog.remoteTypeCombo.getText().equals("Discovered device"))
			((StackLayout)dialog.addressStack.getLayout()).topControl = dialog.discoveredDevicesCombo;
		else if (dialog.remoteTypeCombo.getText().equals("Specify 64-bit address"))
			((StackLayout)dialog.addressStack.getLayout()).topControl = dialog.address16Text;
		else if (dialog.remoteTypeCombo.getText().equals("Specify 16-bit address"))
			((StackLayout)dialog.addressStack.getLayout()).topControl = dialog.address64Text;
		else if (dialog.remoteTypeCombo.getText().equals("Specify IPv6 address"))
			((StackLayout)dialog.addressStack.getLayout()).topControl = dialog.addressIpv6Text;
		
		// A StackLayout only shows a new top control after the stack is laid out again.
		dialog.addressStack.layout();
		
		dialog.validateSelection();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override public final void widgetDefaultSelected(SelectionEvent event) {}

}
