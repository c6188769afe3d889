package com.pelviza.xctung.ui.tools;

import org.eclipse.tm.internal.terminal.control.actions.TerminalActionSelectAll;

/**
 * Context menu action of the MicroPython terminal that selects all the text.
 */
@SuppressWarnings("restriction")
final class ContextSelectAllAction extends TerminalActionSelectAll {

	ContextSelectAllAction(MicroPythonConsoleDialog dialog) {
		super(dialog.terminal);
	}
}
