/*
 * Opens the XBee Discovery wizard in a WizardDialog parented to the display's active shell and
 * returns once the dialog closes.
 */
package com.pelviza.xctung.handlers;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.wizards.XBeeDiscoveryWizard;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;

/**
 * Handler that launches the XBee Discovery wizard.
 */
public class XBeeDiscoveryHandler {
	@Execute
	public void execute(MApplication application,
			EModelService modelService) {
		
		// Create the Wizard.
		XBeeDiscoveryWizard wizard = new XBeeDiscoveryWizard();
		// JFace WizardDialog.open blocks by default until the wizard finishes or is cancelled.
		WizardDialog dialog = new WizardDialog (XctungPlugin.getStandardDisplay().getActiveShell(), wizard);
		// Open it.
		if (dialog.open() == Window.CANCEL)
			return;
	}
}
