package com.pelviza.xctung.xbee.dialogs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * {@code SelectionAdapter} for the deselect all discovery dialog button.
 * 
 */
class DeselectAllListener extends SelectionAdapter {
	
	// Variables.
	private XBeeDiscoveryDialog dialog;
	
	/**
	 * Class constructor. Instantiates a new {@code DeselectAllListener} 
	 * with the given parameters.
	 * 
	 * @param dialog The discovery dialog.
	 */
	DeselectAllListener(XBeeDiscoveryDialog dialog) {
		this.dialog = dialog;
	}

	/* 
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(SelectionEvent event) {
		// Nothing to deselect before any device is discovered.
		if (dialog.devicesComposite.getChildren().length == 0) {
			return;
		}
		for (Control c : dialog.devicesComposite.getChildren()) {
			if (c instanceof XBeeDiscoveryDialog.LocalDeviceControl) {
				XBeeDiscoveryDialog.LocalDeviceControl localDeviceControl = (XBeeDiscoveryDialog.LocalDeviceControl) c;
				// Setting the selection in code fires no selection event, so the device has to be
				// removed from the list explicitly.
				localDeviceControl.setSelected(false);
				localDeviceControl.handleAddDeviceUnChecked();
			}
		}
	}
}
