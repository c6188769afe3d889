package com.pelviza.xctung.ui.tools;

import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;

/**
 * Lays out the range test or throughput dialog again when its device selection section expands
 * or collapses.
 */
final class DeviceSelectionExpansionListener extends ExpansionAdapter {

	private RangeTestDialog dialog;
	private ThroughputDialog throughputDialog;

	DeviceSelectionExpansionListener(RangeTestDialog dialog) {
		this.dialog = dialog;
	}

	DeviceSelectionExpansionListener(ThroughputDialog dialog) {
		this.throughputDialog = dialog;
	}

	@Override
	public void expansionStateChanged(ExpansionEvent e) {
		if (throughputDialog != null)
			throughputDialog.mainComposite.layout(true, true);
		else
			dialog.contentComposite.layout(true, true);
	}
}
