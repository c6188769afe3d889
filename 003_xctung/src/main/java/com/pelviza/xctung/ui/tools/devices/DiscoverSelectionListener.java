package com.pelviza.xctung.ui.tools.devices;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * This class implements the SelectionAdapter Interface
 * for the Discover Button.
 */
final class DiscoverSelectionListener extends SelectionAdapter {
	
	private DeviceSelectionPanel dialog;
	
	/**
	 * Instantiate this object.
	 */
	DiscoverSelectionListener(DeviceSelectionPanel dialog) {
		this.dialog = dialog;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public final void widgetSelected(SelectionEvent event) {
		// Discovery itself is started by the panel; this listener keeps no state beyond the panel
		// reference.
		dialog.startDiscovery();
	}
}
