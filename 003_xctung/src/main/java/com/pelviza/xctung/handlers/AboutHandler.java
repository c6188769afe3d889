/*
 * Command handler that shows the About dialog when the command executes.
 */
package com.pelviza.xctung.handlers;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.dialogs.AboutXCTUDialog;

import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Handler that opens the About dialog.
 */
public class AboutHandler {

	@Execute
	public void execute() {
		// Parents the dialog to the display's currently active shell.
		new AboutXCTUDialog(XctungPlugin.getStandardDisplay().getActiveShell()).open();
	}
}
