package com.pelviza.xctung.wizards.pages;

import com.pelviza.xctung.firmware.models.FlashFirmwareAction;
import com.pelviza.xctung.ui.configuration.ProfileDescriptionControl;
import com.pelviza.xctung.ui.configuration.ProfileDescriptionControlValidateListener;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page to set description related properties of the XBee profile.
 *
 */
public class ProfileBasicInfoPage extends WizardPage implements ProfileDescriptionControlValidateListener {

	// Variables.
	private ProfileDescriptionControl profileDescriptionControl;


	/**
	 * Class constructor. Instantiate a new {@code ProfileBasicInfoPage} with
	 * the given page name.
	 * 
	 * @param pageName Page name.
	 */
	public ProfileBasicInfoPage(String pageName) {
		super(pageName);
		setTitle("Set the profile configuration");
		setDescription("Provide a description and configure the profile contents.");
	}

	/**
	 * @see WizardPage#createControl(Composite)
	 */
	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.FILL);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setLayout(new GridLayout(1, true));
		composite.setBackground(ColorsPalette.COLOR_WHITE.getColor());

		// Create the profile description control.
		profileDescriptionControl = new ProfileDescriptionControl(composite);
		profileDescriptionControl.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// Validation messages from the control set this page's error text and completion state.
		profileDescriptionControl.addValidationListener(this);

		setControl(composite);
	}

	/**
	 * @see WizardPage#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (!visible)
			return;

		// Showing the page marks it complete unless an earlier validation error is still shown. A
		// later descriptionControlValidated call with a message makes it incomplete again.
		setPageComplete(getErrorMessage() == null);
	}

	/**
	 * Returns the provided profile description.
	 * 
	 * @return The provided profile description.
	 * 
	 * @see String
	 */
	public String getProfileDescription() {
		// The getters delegate to the control built in createControl. Calling them before the page
		// control exists throws a NullPointerException.
		return profileDescriptionControl.getProfileDescription();
	}
	
	/**
	 * Returns the flash firmware policy selected by the user.
	 * 
	 * @see FlashFirmwareAction
	 */
	public FlashFirmwareAction getFlashFWPolicy() {
		return profileDescriptionControl.getFlashFWPolicy();
	}
	
	/**
	 * Returns whether or not to reset the target modem to defaults before flash
	 * the profile.
	 * 
	 * @return {@code true} if the target modem must be reset to defaults before
	 *         flash the profile, {@code false} otherwise.
	 * 
	 * @see ProfileDescriptionControl#getResetToDefaults()
	 */
	public boolean getResetToDefaults() {
		return profileDescriptionControl.getResetToDefaults();
	}

	/**
	 * Returns whether or not to flash the file system.
	 *
	 * @return {@code true} if the file system has to be flashed,
	 *         {@code false} otherwise.
	 *         
	 * @see ProfileDescriptionControl#getFlashFileSystem()
	 */
	public boolean getFlashFileSystem() {
		return profileDescriptionControl.getFlashFileSystem();
	}

	/**
	 * Returns whether or not to use custom scripts.
	 *
	 * @return {@code true} if custom scripts have to be used, {@code false}
	 *         otherwise.
	 * 
	 * @see ProfileDescriptionControl#getUseCustomScripts()
	 */
	public boolean getUseCustomScripts() {
		return profileDescriptionControl.getUseCustomScripts();
	}
	
	/**
	 * @see ProfileDescriptionControlValidateListener#descriptionControlChanged()
	 */
	@Override
	public void descriptionControlChanged() {
		// A change marks the page complete unless a validation error is still shown. The control's
		// validation callback is what reports errors and clears completion.
		setPageComplete(getErrorMessage() == null);
	}

	/**
	 * @see ProfileDescriptionControlValidateListener#descriptionControlValidated(String)
	 */
	@Override
	public void descriptionControlValidated(String message) {
		// Set the page message.
		setErrorMessage(message);
		
		// - The page is completed if there is no message, otherwise it is not and 
		// the message describes the error.
		setPageComplete(message == null);
	}

}
