/*
 * Handles selection of the dialog's max-payload button, storing the button's state in the dialog
 * and making it exclusive with the custom and random payload choices.
 */
package com.pelviza.xctung.ui.chart;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ForceEnableListener extends SelectionAdapter {

	private ThroughputPayloadDialog panel;

	/**
	 * Creates a ForceEnableListener.
	 * 
	 * @param panel
	 */
	ForceEnableListener(ThroughputPayloadDialog panel) {
		this.panel = panel;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public final void widgetSelected(SelectionEvent e) {
		// Ignore selections until the dialog is initialized.
		if (!panel.listenersEnabled)
			return;
		panel.useMaxPayload = panel.useMaxPayloadButton.getSelection();
		// Turning max payload on clears both other choices and refreshes the controls; turning it
		// off leaves them as they are, and validate runs in both cases.
		if (panel.useMaxPayload) {
			panel.customPayloadSelected = false;
			panel.randomPayloadSelected = false;
			panel.refreshControls();
		}
		panel.validate();
	}

}
