package com.pelviza.xctung.wizards.pages;

import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.ui.firmwareexplorer.FirmwareExplorerConfigurationControl;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.wizards.CreateProfileWizard;

import java.util.List;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page to display the settings that can be attached to the profile.
 * 
 */
public class ProfileSettingsConfigurationPage extends WizardPage {

	// Variables.
	private boolean settingsApplied = false;

	private FirmwareExplorerConfigurationControl firmwareExplorerControl;

	/**
	 * Class constructor. Instantiate a new {@code ProfileSettingsConfigurationPage}
	 * with the given page name.
	 * 
	 * @param pageName Page name.
	 */
	public ProfileSettingsConfigurationPage(String pageName) {
		super(pageName);
		setTitle("Configure the XBee firmware settings");
		setDescription("Choose and configure the parameters of the XBee firmware to be set in the profile.");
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

		// The wizard's container is painted white as well, so the area around this composite
		// matches it.
		parent.setBackground(ColorsPalette.COLOR_WHITE.getColor());

		// Create the firmware explorer configuration control.
		firmwareExplorerControl = new FirmwareExplorerConfigurationControl(composite, null, true);
		GridData gData = new GridData(SWT.FILL, SWT.FILL, true, true);
		firmwareExplorerControl.setLayoutData(gData);
		firmwareExplorerControl.enableToolBarControls(true);
		firmwareExplorerControl.setBackground(ColorsPalette.COLOR_WHITE.getColor());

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

		// Initialize components.
		CreateProfileWizard wizard = (CreateProfileWizard)getWizard();
		XBeeFirmware selectedFW = wizard.getSelectedFirmware();
		XBeeFirmware initialFW = wizard.getInitialFirmware();
		
		// If the selected firmware is different from the one being displayed in the
		// firmware explorer control, load the newly selected firmware in that control.
		if (firmwareExplorerControl.getXBeeFirmware() == null
				|| !firmwareExplorerControl.getXBeeFirmware().equals(selectedFW)) {
			firmwareExplorerControl.loadFirmware(selectedFW, null);
			firmwareExplorerControl.layout();
		}

		// Automatically apply the initially selected firmware settings to this firmware.
		if (selectedFW != null && initialFW != null && selectedFW.equals(initialFW) && !settingsApplied) {
			firmwareExplorerControl.applyAndSelectSettings(((CreateProfileWizard)getWizard()).getSettingsToApply());
			// This is set only once the settings have been applied.
			settingsApplied = true;
		}
		
		// Determine if this page is completed depending on the rest items.
		if (wizard.shouldFlashFileSystem() || (!wizard.shouldFlashFileSystem() && wizard.shouldUseCustomScripts()))
			setPageComplete(true);
		else
			setPageComplete(false);
	}
	
	/**
	 * @see WizardPage#getNextPage()
	 */
	@Override
	public IWizardPage getNextPage() {
		CreateProfileWizard wizard = (CreateProfileWizard)getWizard();
		// When only custom scripts are used, the file system page is skipped.
		if (!wizard.shouldFlashFileSystem() && wizard.shouldUseCustomScripts())
			return wizard.getCustomScriptsPage();
		return super.getNextPage();
	}

	/**
	 * Returns the selected settings.
	 * 
	 * @return The selected settings.
	 */
	public List getSelectedSettings() {
		// If no firmware has been loaded yet, the wizard's settings to apply are returned
		// unchanged.
		if (firmwareExplorerControl.getXBeeFirmware() == null)
			return ((CreateProfileWizard)getWizard()).getSettingsToApply();

		return firmwareExplorerControl.getSelectedSettings();
	}

}
