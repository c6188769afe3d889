/*
 * Terminal context menu action that toggles scroll lock through the dialog and relabels itself
 * from the terminal's current lock state.
 */
package com.pelviza.xctung.ui.tools;

import org.eclipse.tm.internal.terminal.control.actions.AbstractTerminalAction;

/**
 * Context menu action of the MicroPython terminal that locks or unlocks its scroll.
 */
@SuppressWarnings("restriction")
final class ContextExtraAction extends AbstractTerminalAction {

	private MicroPythonConsoleDialog dialog;

	ContextExtraAction(MicroPythonConsoleDialog dialog) {
		// The class name serves as the action id.
		super(dialog.terminal, ContextExtraAction.class.getName());
		this.dialog = dialog;
		setText("Lock scroll");
	}

	@Override
	public void run() {
		dialog.toggleScrollLock();
	}

	@Override
	public void updateAction(boolean aboutToShow) {
		// Called before the menu shows. The label names the opposite of the current lock state.
		setText(dialog.terminal.isScrollLock() ? "Unlock scroll" : "Lock scroll");
	}
}
