package com.pelviza.xctung.wizards.pages;

import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.ui.configuration.FirmwaresListControl;
import com.pelviza.xctung.ui.configuration.FirmwaresListControlValidateListener;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page to select the profile firmware.
 * 
 */
public class ProfileFirmwareSelectorPage extends WizardPage implements FirmwaresListControlValidateListener {

	// Constants.
	public static final String TEXT_SELECT_PROFILE_FW = "Select the firmware of the profile:"; //$NON-NLS-1$

	// Variables.
	private FirmwaresListControl firmwaresListControl;

	/**
	 * Holds the last valid selection. It is null while nothing valid is chosen, which keeps the
	 * page incomplete when shown.
	 */
	private XBeeFirmware selectedFirmware;

	/**
	 * Class constructor. Instantiate a new {@code ProfileFirmwareSelectorPage}
	 * with the given page name.
	 * 
	 * @param pageName Page name.
	 */
	public ProfileFirmwareSelectorPage(String pageName) {
		this(pageName, null);
	}

	/**
	 * Class constructor. Instantiate a new {@code ProfileFirmwareSelectorPage}
	 * with the given page name and preselected firmware.
	 * 
	 * @param pageName Page name.
	 * @param autoSelectFirmware Preselected firmware.
	 * 
	 * @see XBeeFirmware
	 */
	public ProfileFirmwareSelectorPage(String pageName, XBeeFirmware autoSelectFirmware) {
		super(pageName);
		setTitle("Select the XBee firmware"); //$NON-NLS-1$
		setDescription("Select the XBee firmware product, function and version for the profile."); //$NON-NLS-1$
		this.selectedFirmware = autoSelectFirmware;
	}

	/**
	 * @see WizardPage#createControl(Composite)
	 */
	@Override
	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.FILL);
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));
		comp.setLayout(new GridLayout(1, true));

		comp.setBackground(ColorsPalette.COLOR_WHITE.getColor());

		// Add the firmwares list.
		firmwaresListControl = new FirmwaresListControl(comp, null, false, true, true) {
			@Override
			public String getSelectFirmwareText() {
				return TEXT_SELECT_PROFILE_FW;
			}
		};
		firmwaresListControl.initializeValues();
		firmwaresListControl.addValidationListener(this);
		firmwaresListControl.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		firmwaresListControl.setBackgroundMode(SWT.INHERIT_FORCE);
		
		if (selectedFirmware != null) {
			// Select this given firmware.
			firmwaresListControl.selectFirmware(selectedFirmware);
			// Validation is run directly after preselecting. This re-reads the selection from the
			// list and sets the page state without waiting for a user change.
			firmwaresListControlValidated(null);
		}
		
		setControl(comp);
	}

	/**
	 * @see WizardPage#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (!visible)
			return;

		// Completion on show depends only on whether a valid firmware is stored.
		setPageComplete(selectedFirmware != null);
	}

	/**
	 * @see FirmwaresListControlValidateListener#firmwaresListControlValidated(String)
	 */
	@Override
	public void firmwaresListControlValidated(String message) {
		if (message != null) {
			// An error drops the stored firmware so that getSelectedFirmware does not return an
			// older choice.
			selectedFirmware = null;
			setErrorMessage(message);
			setPageComplete(false);
			return;
		}

		// Get the selected firmware.
		selectedFirmware = firmwaresListControl.getSelectedFirmware();
		
		// Check if the firmware is valid.
		if (selectedFirmware == null) {
			setErrorMessage("The selected firmware is not valid.");
			setPageComplete(false);
			return;
		}

		setErrorMessage(null);
		setPageComplete(true);
	}

	/**
	 * Returns the XBee firmware selected by the user. If no firmware is
	 * selected, {@code null} is returned.
	 * 
	 * @return The XBee firmware selected by the user, {@code null} if no
	 *         firmware is selected.
	 * 
	 * @see XBeeFirmware
	 */
	public XBeeFirmware getSelectedFirmware() {
		if (selectedFirmware == null)
			return null;
		
		try {
			// Callers get the result of cloneFirmware rather than the stored field. If cloning is
			// unsupported, they get null, as if nothing were selected.
			return selectedFirmware.cloneFirmware();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	/**
	 * Method to get the current state of the checkbox of attach modem firmware.
	 * 
	 * @return {@code true} if the modem firmware should be included, {@code false} otherwise.
	 */
	public boolean getAttachModemFirmware() {
		// This delegates to the list control, so it must not be called before createControl.
		return firmwaresListControl.getAttachModemFirmware();
	}
	
	/**
	 * Modifies the state of the checkbox of attach modem firmware.
	 * 
	 * @param attach {@code true} if the modem firmware should be included, {@code false} otherwise.
	 */
	public void setAttachModemFirmware(boolean attach) {
		firmwaresListControl.setAttachModemFirmware(attach);
	}
}
