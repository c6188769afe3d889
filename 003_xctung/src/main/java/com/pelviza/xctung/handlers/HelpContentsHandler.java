package com.pelviza.xctung.handlers;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.uicomponents.customization.ApplicationCustomization;

import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Handler that opens the help contents in the external browser.
 */
public class HelpContentsHandler implements ApplicationCustomization {

	@Execute
	public void execute() {
		XctungPlugin.getDefault().openURLInExternalBrowser(HELP_URL);
	}
}
