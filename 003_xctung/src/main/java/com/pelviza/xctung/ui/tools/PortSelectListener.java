package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Stores the port chosen in the recovery dialog and validates the dialog again.
 */
final class PortSelectListener extends SelectionAdapter {

	private RecoveryToolDialog dialog;

	PortSelectListener(RecoveryToolDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		dialog.selectedPort = dialog.portCombo.getText();
		dialog.firmwaresListControlValidated(dialog.firmwaresList.getValidationError());
	}
}
