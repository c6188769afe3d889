package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Lets the user configure the serial port of the MicroPython terminal.
 */
final class ConfigureItemListener extends SelectionAdapter {

	private MicroPythonConsoleDialog dialog;

	ConfigureItemListener(MicroPythonConsoleDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		dialog.configurePort();
	}
}
