package com.pelviza.xctung.handlers;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.dialogs.UsageSurveyDialog;

import org.eclipse.e4.core.di.annotations.Execute;

public class UsageSurveyHandler {

	/**
	 * Linux gets the survey in the external browser. Every other platform gets a dialog parented
	 * to the active shell.
	 */
	@Execute
	public void execute() {
		// On Linux, open the survey in the external browser.
		if (XctungPlugin.isLinux())
			XctungPlugin.getDefault().openURLInExternalBrowser(UsageSurveyDialog.getFinalSurveyURL());
		else {
			// Create and open the usage survey dialog.
			UsageSurveyDialog usageSurveyDialog = new UsageSurveyDialog(XctungPlugin.getStandardDisplay().getActiveShell());
			usageSurveyDialog.open();
		}
	}
}
