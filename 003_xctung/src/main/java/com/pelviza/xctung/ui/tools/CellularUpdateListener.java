package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Stores whether the recovery must also force the cellular modem update.
 */
final class CellularUpdateListener extends SelectionAdapter {

	private RecoveryToolDialog dialog;

	CellularUpdateListener(RecoveryToolDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		dialog.cellularUpdate = dialog.cellularButton.getSelection();
	}
}
