package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * Stores the port typed in the recovery dialog and validates the dialog again.
 */
final class PortModifyListener implements ModifyListener {

	private RecoveryToolDialog dialog;

	PortModifyListener(RecoveryToolDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void modifyText(ModifyEvent e) {
		dialog.selectedPort = dialog.portCombo.getText();
		dialog.firmwaresListControlValidated(dialog.firmwaresList.getValidationError());
	}
}
