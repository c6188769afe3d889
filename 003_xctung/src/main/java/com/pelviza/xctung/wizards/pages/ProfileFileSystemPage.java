package com.pelviza.xctung.wizards.pages;

import com.pelviza.xctung.ui.configuration.FileSystemControl;
import com.pelviza.xctung.ui.configuration.FileSystemControlValidateListener;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.wizards.CreateProfileWizard;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page to set the file system folder location for a profile.
 * 
 */
public class ProfileFileSystemPage extends WizardPage implements FileSystemControlValidateListener {

	// Variables.
	private FileSystemControl fileSystemControl;

	/**
	 * Class constructor. Instantiate a new {@code ProfileFileSystemPage} with
	 * the given page name.
	 * 
	 * @param pageName Page name.
	 */
	public ProfileFileSystemPage(String pageName) {
		super(pageName);
		setTitle("Attach a file system");
		setDescription("Select a folder containing the file system to be flashed with the profile.");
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
		// Child widgets are forced to paint the same white background as this composite.
		composite.setBackgroundMode(SWT.INHERIT_FORCE);

		// Create the file system control and add its validation listener.
		fileSystemControl = new FileSystemControl(composite);
		fileSystemControl.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		fileSystemControl.addValidationListener(this);

		setControl(composite);
	}

	/**
	 * Returns the file system folder path.
	 *
	 * @return The file system folder path.
	 * 
	 * @see FileSystemControl#getFileSystemFolderPath()
	 */
	public String getFileSystemFolderPath() {
		return fileSystemControl.getFileSystemFolderPath();
	}

	/**
	 * @see WizardPage#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (!visible)
			return;

		// The wizard decides whether a file system is flashed. When it is not, the folder controls
		// are disabled and this page never blocks the wizard.
		if (((CreateProfileWizard) getWizard()).shouldFlashFileSystem()) {
			fileSystemControl.enableControls(true);
			// A null or empty path counts as "no folder chosen", and a pending validation error
			// keeps the page incomplete.
			if (getFileSystemFolderPath() == null || getFileSystemFolderPath().isEmpty()
					|| getErrorMessage() != null)
				setPageComplete(false);
			else
				setPageComplete(true);
		} else {
			fileSystemControl.enableControls(false);
			setPageComplete(true);
		}
	}
	
	/**
	 * @see WizardPage#getNextPage()
	 */
	@Override
	public IWizardPage getNextPage() {
		CreateProfileWizard wizard = (CreateProfileWizard)getWizard();
		// Returning null ends the sequence at this page when custom scripts are not used, so the
		// scripts page is never reached from here.
		if (!wizard.shouldUseCustomScripts())
			return null;
		return super.getNextPage();
	}

	/**
	 * @see FileSystemControlValidateListener#fileSystemControlValidated(String)
	 */
	@Override
	public void fileSystemControlValidated(String message) {
		setErrorMessage(message);

		// The page is completed if there is no message, otherwise it is not and 
		// the message describes the error.
		setPageComplete(message == null);
	}

}
