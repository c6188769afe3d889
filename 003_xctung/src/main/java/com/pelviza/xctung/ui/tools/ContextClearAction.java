package com.pelviza.xctung.ui.tools;

import org.eclipse.tm.internal.terminal.control.actions.TerminalActionClearAll;

/**
 * Context menu action of the MicroPython terminal that clears it.
 */
@SuppressWarnings("restriction")
final class ContextClearAction extends TerminalActionClearAll {

	ContextClearAction(MicroPythonConsoleDialog dialog) {
		super(dialog.terminal);
	}
}
