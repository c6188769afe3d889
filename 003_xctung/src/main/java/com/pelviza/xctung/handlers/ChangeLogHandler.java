/*
 * Command handler that opens the change log viewer dialog over the active shell when executed.
 */
package com.pelviza.xctung.handlers;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.dialogs.ChangeLogViewerDialog;

import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Handler that opens the change log viewer.
 */
public class ChangeLogHandler {

	@Execute
	public void execute() {
		new ChangeLogViewerDialog(XctungPlugin.getStandardDisplay().getActiveShell()).open();
	}
}
