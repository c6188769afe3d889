/*
 * Handles the previous-block button by loading that block and then updating the navigation
 * controls.
 */
package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Loads the previous block of the session.
 */
final class PreviousFramesSelectionListener extends SelectionAdapter {

	private ConsoleSessionDialog dialog;

	PreviousFramesSelectionListener(ConsoleSessionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		dialog.loadPreviousBlock();
		// Called after the load so the controls match the block now shown.
		dialog.updateNavigation();
	}
}
