package com.pelviza.xctung.ui.tools;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;

/**
 * Updates the context menu actions of the MicroPython terminal before the menu shows.
 */
final class ContextMenuListener implements IMenuListener {

	private MicroPythonConsoleDialog dialog;

	ContextMenuListener(MicroPythonConsoleDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void menuAboutToShow(IMenuManager manager) {
		dialog.updateMenuItems(true);
	}
}
