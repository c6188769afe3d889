package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * This listener closes a tool dialog at once,
 * with no confirmation step of its own.
 */
final class CloseSelectionListener extends SelectionAdapter {

	// Variables.
	private AbstractToolDialog dialog;

	/**
	 *
	 * Class constructor. Instantiates a new {@code CloseSelectionListener} object with the provided parameters.
	 *
	 * @param dialog The dialog to which this selection listener belongs to.
	 */
	CloseSelectionListener(AbstractToolDialog dialog) {
		this.dialog = dialog;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public final void widgetSelected(SelectionEvent e) {
		this.dialog.close();
	}

}
