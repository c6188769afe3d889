/*
 * Handles the Custom payload radio: it is ignored while listenersEnabled is false, and otherwise
 * it records the selection and revalidates the dialog.
 */
package com.pelviza.xctung.ui.chart;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class CustomPayloadSelectionListener extends SelectionAdapter {
	private ThroughputPayloadDialog dialog;

	CustomPayloadSelectionListener(ThroughputPayloadDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		if (!dialog.listenersEnabled)
			return;
		dialog.customPayloadSelected = dialog.customPayloadButton.getSelection();

		// Choosing custom clears the other two options, and refreshControls then enables the tabs;
		// a deselection only revalidates.
		if (dialog.customPayloadSelected) {
			dialog.useMaxPayload = false;
			dialog.randomPayloadSelected = false;

			dialog.refreshControls();
		}
		dialog.validate();
	}
}
