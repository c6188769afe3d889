/*
 * Command handler that opens the feedback dialog, parented to the display's active shell.
 */
package com.pelviza.xctung.handlers;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.tools.FeedbackDialog;

import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Handler that opens the feedback dialog.
 */
public class FeedbackHandler {

	@Execute
	public void execute() {
		new FeedbackDialog(XctungPlugin.getStandardDisplay().getActiveShell()).open();
	}
}
