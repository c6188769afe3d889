package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Starts the recovery of the module on the selected port.
 */
final class RecoverButtonListener extends SelectionAdapter {

	private RecoveryToolDialog dialog;

	RecoverButtonListener(RecoveryToolDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		dialog.recoverModule();
	}
}
