package com.pelviza.xctung.ui.tools;

import org.eclipse.tm.internal.terminal.control.actions.TerminalActionCopy;

/**
 * Context menu action of the MicroPython terminal that copies the selected text.
 */
@SuppressWarnings("restriction")
final class ContextCopyAction extends TerminalActionCopy {

	ContextCopyAction(MicroPythonConsoleDialog dialog) {
		super(dialog.terminal);
	}
}
