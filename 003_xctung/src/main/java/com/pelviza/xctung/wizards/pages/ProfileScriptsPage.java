package com.pelviza.xctung.wizards.pages;

import com.pelviza.xctung.ui.configuration.CustomScriptControl;
import com.pelviza.xctung.ui.configuration.CustomScriptControlValidateListener;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.wizards.CreateProfileWizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page to set the custom pre and post scripts for a profile.
 *
 */
public class ProfileScriptsPage extends WizardPage implements CustomScriptControlValidateListener {

	// Variables.
	private CustomScriptControl preScriptControl;
	private CustomScriptControl postScriptControl;

	/**
	 * The last error of each script is kept separately. An error on one script then stays reported
	 * after the other script validates cleanly.
	 */
	private String preScriptError;
	private String postScriptError;

	/**
	 * Class constructor. Instantiate a new {@code ProfileScriptsPage} with the
	 * given page name.
	 * 
	 * @param pageName Page name.
	 */
	public ProfileScriptsPage(String pageName) {
		super(pageName);
		setTitle("Attach your custom pre/post scripts");
		setDescription("Set the paths of the custom scripts to be executed before and/or after loading the profile onto a target XBee device");
	}

	/**
	 * @see WizardPage#createControl(Composite)
	 */
	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.FILL);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setLayout(new GridLayout(1, false));
		composite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		composite.setBackgroundMode(SWT.INHERIT_FORCE);

		// Create the pre and post custom scripts controls and add their validation listeners.

		// Custom pre script.
		preScriptControl = new CustomScriptControl(composite, false);
		preScriptControl.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		preScriptControl.addValidationListener(this);
		// Custom post script.
		postScriptControl = new CustomScriptControl(composite, true);

		GridData scriptGroupLData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The 20-pixel indent separates the post-script group from the pre-script group above it.
		scriptGroupLData.verticalIndent = 20;
		postScriptControl.setLayoutData(scriptGroupLData);
		postScriptControl.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		postScriptControl.addValidationListener(this);

		setControl(composite);
	}

	/**
	 * Returns the custom pre script command.
	 *
	 * @return The custom pre script command, {@code null} if the custom pre script is
	 *         not defined.
	 *
	 * @see CustomScriptControl#getScriptCommand()
	 */
	public String getPreScriptCommand() {
		return preScriptControl.getScriptCommand();
	}

	/**
	 * Returns the custom post script command.
	 *
	 * @return The custom post script command, {@code null} if the custom post script is
	 *         not defined.
	 *
	 * @see CustomScriptControl#getScriptCommand()
	 */
	public String getPostScriptCommand() {
		return postScriptControl.getScriptCommand();
	}

	/**
	 * Returns the custom pre script timeout.
	 *
	 * @return The custom pre script timeout.
	 *
	 * @see CustomScriptControl#getScriptTimeout()
	 */
	public String getPreScriptTimeout() {
		return preScriptControl.getScriptTimeout();
	}

	/**
	 * Returns the custom post script timeout.
	 *
	 * @return The custom post script timeout.
	 *
	 * @see CustomScriptControl#getScriptTimeout()
	 */
	public String getPostScriptTimeout() {
		return postScriptControl.getScriptTimeout();
	}

	/**
	 * Returns the custom pre script folder path.
	 *
	 * @return The custom pre script folder path.
	 *
	 * @see CustomScriptControl#getScriptFolderPath()
	 */
	public String getPreScriptFolderPath() {
		return preScriptControl.getScriptFolderPath();
	}

	/**
	 * Returns the custom post script folder path.
	 *
	 * @return The custom post script folder path.
	 *
	 * @see CustomScriptControl#getScriptFolderPath()
	 */
	public String getPostScriptFolderPath() {
		return postScriptControl.getScriptFolderPath();
	}

	/**
	 * @see WizardPage#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (!visible)
			return;

		// When custom scripts are not used, both controls are disabled and the page is complete.
		if (((CreateProfileWizard) getWizard()).shouldUseCustomScripts()) {
			preScriptControl.enableControls(true);
			postScriptControl.enableControls(true);

			// On show, null and empty commands count as undefined, as in customScriptControlValidated.
			// A stored script error also keeps the page incomplete.
			if ((getPreScriptCommand() == null || getPreScriptCommand().isEmpty())
					&& (getPostScriptCommand() == null || getPostScriptCommand().isEmpty())
					|| preScriptError != null && !preScriptError.isEmpty()
					|| postScriptError != null && !postScriptError.isEmpty())
				setPageComplete(false);
			else
				setPageComplete(true);
		} else {
			preScriptControl.enableControls(false);
			postScriptControl.enableControls(false);

			setPageComplete(true);
		}
	}

	/**
	 * @see CustomScriptControlValidateListener#customScriptControlValidated(String, boolean)
	 */
	@Override
	public void customScriptControlValidated(String message, boolean isPost) {
		// Update the error messages for both pre and post scripts.
		if (isPost)
			postScriptError = message;
		else
			preScriptError = message;
		
		// Set the page state, completed or not, and the corresponding message.

		// - If there is some error the page is not completed.
		if (preScriptError != null && !preScriptError.isEmpty()
				|| postScriptError != null && !postScriptError.isEmpty()) {
			// The message that triggered this call takes priority. Otherwise the stored error is
			// shown, pre-script before post-script.
			if (message != null && !message.isEmpty()) {
				setErrorMessage(message);
			} else if (preScriptError != null && !preScriptError.isEmpty()) {
				setErrorMessage(preScriptError);
			} else if (postScriptError != null && !postScriptError.isEmpty()) {
				setErrorMessage(postScriptError);
			}
			setPageComplete(false);
			return;
		} else {
			setErrorMessage(null);
		}

		// - If there is no error.
		
		// Check if not both scripts are null, otherwise the page is not completed.
		if ((preScriptControl.getScriptCommand() == null || preScriptControl.getScriptCommand().isEmpty())
			&& (postScriptControl.getScriptCommand() == null || postScriptControl.getScriptCommand().isEmpty())) {
			setPageComplete(false);
			return;
		}

		setPageComplete(true);
	}

}
