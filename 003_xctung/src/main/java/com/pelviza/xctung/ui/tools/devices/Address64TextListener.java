package com.pelviza.xctung.ui.tools.devices;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * This class implements the ModifyListener Interface
 * and validates the selection whenever the text changes.
 */
final class Address64TextListener implements ModifyListener {
	
	private DeviceSelectionPanel dialog;
	
	/**
	 * Instantiate this object.
	 */
	Address64TextListener(DeviceSelectionPanel dialog) {
		this.dialog = dialog;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
	 */
	@Override
	public final void modifyText(ModifyEvent event) {
		// Any edit, including partial input, runs validation again, so the panel's error state
		// follows every keystroke.
		dialog.validateSelection();
	}

}
