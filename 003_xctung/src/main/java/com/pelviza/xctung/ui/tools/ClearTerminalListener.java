/*
 * Selection listener that asks its MicroPython console dialog to clear the terminal whenever the
 * widget it is attached to is selected.
 */
package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Clears the MicroPython terminal.
 */
final class ClearTerminalListener extends SelectionAdapter {

	private MicroPythonConsoleDialog dialog;

	ClearTerminalListener(MicroPythonConsoleDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		dialog.clearTerminal();
	}
}
