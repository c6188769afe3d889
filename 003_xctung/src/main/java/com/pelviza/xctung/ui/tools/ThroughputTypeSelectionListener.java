package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Applies the throughput test type chosen: the device selection it needs and a new validation.
 */
final class ThroughputTypeSelectionListener extends SelectionAdapter {

	private ThroughputDialog dialog;

	ThroughputTypeSelectionListener(ThroughputDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		dialog.throughputType = dialog.getSelectedThroughputType();
		dialog.updateDeviceMode();
		dialog.deviceSelection.validateSelection();
	}
}
