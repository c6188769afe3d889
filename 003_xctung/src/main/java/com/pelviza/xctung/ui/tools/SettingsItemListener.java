/*
 * Forwards a selection to the MicroPython console dialog, which opens its terminal preferences;
 * the event itself is not used.
 */
package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the preferences of the MicroPython terminal.
 */
final class SettingsItemListener extends SelectionAdapter {

	private MicroPythonConsoleDialog dialog;

	SettingsItemListener(MicroPythonConsoleDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		dialog.openTerminalPreferences();
	}
}
