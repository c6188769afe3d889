package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Locks or unlocks the scroll of the MicroPython terminal.
 */
final class LockScrollListener extends SelectionAdapter {

	private MicroPythonConsoleDialog dialog;

	LockScrollListener(MicroPythonConsoleDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		dialog.toggleScrollLock();
	}
}
