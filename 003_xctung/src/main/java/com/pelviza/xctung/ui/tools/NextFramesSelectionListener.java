/*
 * Handles the next-block button of the session dialog by loading that block and then refreshing
 * the navigation controls.
 */
package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Loads the next block of the session.
 */
final class NextFramesSelectionListener extends SelectionAdapter {

	private ConsoleSessionDialog dialog;

	NextFramesSelectionListener(ConsoleSessionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		dialog.loadNextBlock();
		// Called after the load so the navigation state matches the block just loaded.
		dialog.updateNavigation();
	}
}
