package com.pelviza.xctung.ui.tools;

import org.eclipse.tm.internal.terminal.control.actions.TerminalActionPaste;

/**
 * Context menu action of the MicroPython terminal that pastes the clipboard text.
 */
@SuppressWarnings("restriction")
final class ContextPasteAction extends TerminalActionPaste {

	ContextPasteAction(MicroPythonConsoleDialog dialog) {
		super(dialog.terminal);
	}
}
