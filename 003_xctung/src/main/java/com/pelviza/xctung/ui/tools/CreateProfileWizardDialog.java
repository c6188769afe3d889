package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.wizards.CreateProfileWizard;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Wizard dialog of the profile editor that creates a new profile.
 */
public class CreateProfileWizardDialog extends WizardDialog {

	/**
	 * Class constructor.
	 * 
	 * @param editor The profile editor that opens the wizard.
	 * @param parentShell The parent shell.
	 * @param wizard The create profile wizard.
	 */
	public CreateProfileWizardDialog(ProfileEditorDialog editor, Shell parentShell, CreateProfileWizard wizard) {
		super(parentShell, wizard);
	}
}
