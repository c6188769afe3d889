/*
 * Selection listener shared by the range test and throughput dialogs. The constructor that was
 * used decides which payload editor opens.
 */
package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the payload editor of the range test or throughput test.
 */
final class ConfigurePayloadSelectionListener extends SelectionAdapter {

	private RangeTestDialog dialog;
	private ThroughputDialog throughputDialog;

	ConfigurePayloadSelectionListener(RangeTestDialog dialog) {
		this.dialog = dialog;
	}

	ConfigurePayloadSelectionListener(ThroughputDialog dialog) {
		this.throughputDialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		// Only one of the two fields is ever set. A set throughput dialog takes precedence;
		// otherwise the range test dialog's static configurePayload runs.
		if (throughputDialog != null) {
			throughputDialog.openPayloadDialog();
			return;
		}
		RangeTestDialog.configurePayload(dialog);
	}
}
