package com.pelviza.xctung.wizards.pages;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.consoles.models.PortConfigurationControl;
import com.pelviza.xctung.ui.consoles.models.PortConfigurationListener;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 * Wizard page that allows to add a radio module selecting the port and setting
 * the needed configuration.
 * 
 */
public class AddXBeeDevicePage extends WizardPage implements PortConfigurationListener {
	
	// Variables.
	private PortConfigurationControl configControl;
	/**
	 * Mirrors the control's programmable flag and is refreshed on every configuration change.
	 */
	private boolean programmable = false;
	
	/**
	 * Constructor of the class.
	 * 
	 * @param wizardPageName The name of the wizard page.
	 */
	public AddXBeeDevicePage(String wizardPageName) {
		super(wizardPageName);
		setTitle("Add a radio module");
		setDescription("Select and configure the Serial/USB port where the radio module is connected to.");
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.FILL);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout(1, true));
		
		configControl = new PortConfigurationControl(container, true);
		// The page registers itself here and unregisters in dispose.
		configControl.addPortConfigurationListener(this);
		
		// Set the control of the container.
		setControl(container);
	}
	
	/*
	 * Sets the visibility of the page.
	 */
	@Override
	public void setVisible(boolean isVisible) {
		super.setVisible(isVisible);
		// If the page is not being displayed there is no need to update it.
		if (!isVisible)
			return;
		
		// Each time the page is shown it starts incomplete. Only a configurationModified call
		// without an error message enables finishing.
		setPageComplete(false);
	}
	
	/**
	 * Returns the current serial port.
	 * 
	 * @return Current serial port.
	 */
	public String getSerialPort() {
		return configControl.getSerialPort();
	}
	
	/**
	 * Returns the current baud rate.
	 * 
	 * @return Current baud rate.
	 */
	public String getBaudRate() {
		return configControl.getBaudRate();
	}
	
	/**
	 * Returns the current data bits.
	 * 
	 * @return Current data bits.
	 */
	public String getDataBits() {
		return configControl.getDataBits();
	}
	
	/**
	 * Returns the current parity.
	 * 
	 * @return Current parity.
	 */
	public String getParity() {
		return configControl.getParity();
	}
	
	/**
	 * Returns the current stop bits.
	 * 
	 * @return Current stop bits.
	 */
	public String getStopBits() {
		return configControl.getStopBits();
	}
	
	/**
	 * Returns the current flow control.
	 * 
	 * @return Current flow control.
	 */
	public String getFlowControl() {
		return configControl.getFlowControl();
	}
	
	/**
	 * Returns whether the user selected an XBee programmable port.
	 * 
	 * @return {@code true} if the XBee programmable option was selected, 
	 * {@code false} otherwise.
	 */
	public boolean isProgrammable() {
		return programmable;
	}
	
	/**
	 * Saves the configuration values into the preferences of the application.
	 */
	public void saveConfiguration() {
		configControl.saveValues();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.consoles.models.PortConfigurationListener#configurationModified(java.lang.String)
	 */
	@Override
	public void configurationModified(String errorMessage) {
		// Read before the error check, so the flag is updated even when the configuration is
		// invalid.
		programmable = configControl.isProgrammable();
		
		if (errorMessage != null) {
			// On macOS the error text is set about 50 ms later, from a worker thread through the
			// display thread; elsewhere it is set at once.
			if (XctungPlugin.isMACOS()) {
				// Show the error message after a short delay.
				DelayedErrorMessageThread thread = new DelayedErrorMessageThread(this, errorMessage);
				thread.start();
			} else {
				setErrorMessage(errorMessage);
			}
			// Completeness is set immediately on every platform; only the message is delayed.
			setPageComplete(false);
		} else {
			setErrorMessage(null);
			setPageComplete(true);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.consoles.models.PortConfigurationListener#configurationFinished()
	 */
	@Override
	public void configurationFinished() {
		// The dialog closes only when performFinish returns true. The container is assumed to be a
		// WizardDialog.
		if (getWizard().performFinish())
			((WizardDialog)getWizard().getContainer()).close();
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.DialogPage#dispose()
	 */
	@Override
	public void dispose() {
		// Unregister before super.dispose, so the control no longer calls back into a disposed
		// page.
		configControl.removePortConfigurationListener(this);
		super.dispose();
	}
}
