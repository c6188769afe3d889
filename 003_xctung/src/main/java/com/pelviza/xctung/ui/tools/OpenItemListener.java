package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens or closes the connection of the MicroPython terminal.
 */
final class OpenItemListener extends SelectionAdapter {

	private MicroPythonConsoleDialog dialog;

	OpenItemListener(MicroPythonConsoleDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		dialog.toggleConnection();
	}
}
