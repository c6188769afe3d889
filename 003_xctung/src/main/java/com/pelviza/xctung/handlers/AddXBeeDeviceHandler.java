/*
 * Command handler that runs the Add XBee device wizard inside a JFace wizard dialog.
 */
package com.pelviza.xctung.handlers;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.wizards.AddXBeeDeviceWizard;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.wizard.WizardDialog;

/**
 * Handler that launches the Add XBee device wizard.
 */
public class AddXBeeDeviceHandler {

	@Execute
	public void execute() {
		AddXBeeDeviceWizard wizard = new AddXBeeDeviceWizard();
		// Ties the wizard to a dialog on the display's active shell.
		WizardDialog dialog = new WizardDialog(XctungPlugin.getStandardDisplay().getActiveShell(), wizard);
		dialog.open();
	}
}
