package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Keeps the Escape key from closing a tool dialog; tools close only through their close button or
 * the window's close box.
 */
final class ShellEventListener implements Listener {

	// Variables.
	private AbstractToolDialog dialog;

	/**
	 * Class constructor.
	 * 
	 * @param dialog The tool dialog.
	 */
	ShellEventListener(AbstractToolDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void handleEvent(Event event) {
		if (event.detail == SWT.TRAVERSE_ESCAPE && dialog.getShell() != null)
			event.doit = false;
	}
}
