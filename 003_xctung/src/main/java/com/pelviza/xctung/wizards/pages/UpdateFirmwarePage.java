package com.pelviza.xctung.wizards.pages;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.ui.configuration.FirmwaresListControl;
import com.pelviza.xctung.ui.configuration.FirmwaresListControlValidateListener;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.xbee.models.ModemFirmwareInstaller;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page in charge of selecting the firmware to be updated to the local 
 * radio module. This page includes a {@code FirmwaresListControl} to select
 * the firmware.
 * 
 */
public class UpdateFirmwarePage extends WizardPage implements FirmwaresListControlValidateListener {

	// Constants.
	public static final String TEXT_FORCE_MODEM_UPDATE = "Force the Cellular modem update"; //$NON-NLS-1$
	public static final String TEXT_FORCE_MODEM_UPDATE_VERSION = "Force the Cellular modem update (%s)"; //$NON-NLS-1$

	// Variables.
	private XBeeDevice device;

	private Button selectCurrentButton;
	Button keepConfigButton;
	Button modemUpdateButton;

	FirmwaresListControl firmwaresListControl;

	/**
	 * Defaults to true to match the initial check of keepConfigButton. The field changes only on
	 * selection events or during validation.
	 */
	boolean writeATSettings = true;
	boolean forceModemUpdate = false;

	/**
	 * Class constructor. Instantiates a new {@code UpdateFirmwarePage} with the
	 * provided arguments.
	 * 
	 * @param pageName Name of the page.
	 * @param device XBee device whose firmware is going to be updated.
	 */
	public UpdateFirmwarePage(String pageName, XBeeDevice device) {
		super(pageName);
		this.device = device;
		setTitle("Update the radio module firmware"); //$NON-NLS-1$
		setDescription("Configure the firmware that will be flashed to the radio module."); //$NON-NLS-1$
	}

	/**
	 * @see WizardPage#createControl(Composite)
	 */
	@Override
	public void createControl(Composite pageparent) {
		Composite comp = new Composite(pageparent, SWT.FILL);
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));
		comp.setLayout(new GridLayout(1, false));

		// Add the firmwares list.
		Composite listContainer = new Composite(comp, SWT.NONE);
		GridLayout layout = new GridLayout(1, true);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		listContainer.setLayout(layout);
		listContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		firmwaresListControl = new FirmwaresListControl(listContainer, device);
		firmwaresListControl.addValidationListener(this);

		// Add the options composite.
		Composite optionsComposite = new Composite(comp, SWT.NONE);

		GridLayout optionsLayout = new GridLayout(2, false);
		optionsLayout.marginWidth = 0;
		optionsLayout.marginHeight = 0;
		optionsLayout.marginLeft = 5;
		optionsLayout.marginRight = 5;
		optionsComposite.setLayout(optionsLayout);
		optionsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Add write AT settings check.
		keepConfigButton = new Button(optionsComposite, SWT.CHECK);
		keepConfigButton.setText("Force the module to maintain its current configuration"); //$NON-NLS-1$
		keepConfigButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		keepConfigButton.setSelection(true);
		keepConfigButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		keepConfigButton.addSelectionListener(new SelectionListener() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent event) {
				// This runs only on user toggles. SWT setSelection calls do not fire selection
				// events, so validation updates writeATSettings itself.
				writeATSettings = keepConfigButton.getSelection();
			}

			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// Do nothing.
			}
		});

		// Add select current button.
		selectCurrentButton = new Button(optionsComposite, SWT.PUSH);
		selectCurrentButton.setText("Select current"); //$NON-NLS-1$
		selectCurrentButton.setLayoutData(
				new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		selectCurrentButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		selectCurrentButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reinitialize the firmwares list values.
				firmwaresListControl.initializeValues();
			}
		});

		// Add modem update check.
		modemUpdateButton = new Button(optionsComposite, SWT.CHECK);
		// The checkbox stays hidden until validation finds that a modem update applies to the
		// selected firmware.
		modemUpdateButton.setVisible(false);
		modemUpdateButton.setText(TEXT_FORCE_MODEM_UPDATE);
		modemUpdateButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		modemUpdateButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		modemUpdateButton.addSelectionListener(new SelectionListener() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent event) {
				forceModemUpdate = modemUpdateButton.getSelection();
			}

			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// Do nothing.
			}
		});

		setControl(comp);

		// Refresh the layout of the page containers after a short delay.
		Composite composite = pageparent;
		// The new thread only hands work to the UI thread through syncExec. The 50 ms sleep
		// therefore runs on the UI thread, just before the layout.
		new Thread() {
			/*
			 * (non-Javadoc)
			 * @see java.lang.Thread#run()
			 */
			@Override
			public void run() {
				// Execute in UI thread.
				XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						// Wait briefly before refreshing the layout.
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							// Do nothing.
						}
						// This requires at least four container levels above the page parent. If
						// there are fewer, a null parent is reached and a NullPointerException is
						// thrown.
						composite.getParent().getParent().getParent().getParent().layout();	
					}
				});
			};
		}.start();
	}

	/**
	 * @see WizardPage#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (!visible)
			return;

		// The list values are re-initialized every time the page is shown, as the "Select current"
		// button also does.
		firmwaresListControl.initializeValues();
	}

	/**
	 * Returns the selected Firmware product family.
	 * 
	 * @return The selected Firmware product family. {@code null} if no 
	 *         product family is selected.
	 * 
	 * @see String
	 */
	public String getSelectedProductFamily() {
		return firmwaresListControl.getSelectedProductFamily();
	}

	/**
	 * Returns the selected Firmware.
	 * 
	 * @return The selected Firmware, {@code null} if no firmware is 
	 *         selected.
	 * 
	 * @see XBeeFirmware
	 */
	public XBeeFirmware getSelectedFirmware() {
		return firmwaresListControl.getSelectedFirmware();
	}

	/**
	 * Returns whether or not the AT settings must be written to the local device 
	 * after the firmware update.
	 * 
	 * @return {@code true} if the AT settings must be written after the firmware 
	 *         update, {@code false} if not.
	 */
	public boolean getWriteATSettings() {
		return writeATSettings;
	}

	/**
	 * Method to get the modem update option state.
	 * 
	 * @return {@code true} if the modem update option is selected, {@code false} otherwise.
	 * 
	 * @see UpdateFirmwarePage#modemUpdateButton
	 */
	public boolean getForceModemUpdate() {
		return forceModemUpdate;
	}

	/**
	 * @see FirmwaresListControlValidateListener#firmwaresListControlValidated(String)
	 */
	@Override
	public void firmwaresListControlValidated(String message) {
		if (message != null) {
			setErrorMessage(message);
			setPageComplete(false);
			return;
		}

		// && binds tighter than ||. The config is dropped when either the product family or the
		// function set differs from the device's current one. A null selection does not count as
		// different.
		if (firmwaresListControl.getSelectedProductFamily() != null &&
				!firmwaresListControl.getSelectedProductFamily()
				.equals(firmwaresListControl.getCurrentProductFamily()) ||
				firmwaresListControl.getSelectedFunctionSet() != null &&
				!firmwaresListControl.getSelectedFunctionSet().equals(
						firmwaresListControl.getCurrentFunctionSet())) {
			// The box is cleared in code and never re-checked automatically, even if the user
			// switches back to the current family and function set.
			keepConfigButton.setSelection(false);
			writeATSettings = false;
		}

		XBeeFirmware selectedFirmware = firmwaresListControl.getSelectedFirmware();
		// The installer is built only to ask whether modem firmware exists locally or remotely for
		// the selected firmware.
		ModemFirmwareInstaller modemFirmwareInstaller = new ModemFirmwareInstaller(
				selectedFirmware, null, new FirmwareUpdater(null, null, null, null), null);
		// The modem option needs a selected firmware, a device that requires the update, and modem
		// firmware available locally or remotely.
		boolean isModemUpdate = selectedFirmware != null && ModemFirmwareInstaller.isUpdateRequired(device, selectedFirmware)
				&& (modemFirmwareInstaller.hasLocalFirmware() || modemFirmwareInstaller.isDownloadAvailable());
		modemUpdateButton.setVisible(isModemUpdate);
		// Hiding the option also clears its check and its flag, so a hidden checkbox can never
		// force a modem update.
		if (!isModemUpdate) {
			modemUpdateButton.setSelection(false);
			forceModemUpdate = false;
		} else if (selectedFirmware.getModemVersion() != null) {
			// For example, modem version "1.2" gives "Force the Cellular modem update (1.2)".
			// pack() resizes the button to fit the longer text.
			modemUpdateButton.setText(String.format(TEXT_FORCE_MODEM_UPDATE_VERSION, selectedFirmware.getModemVersion()));
			modemUpdateButton.pack();
		} else {
			modemUpdateButton.setText(TEXT_FORCE_MODEM_UPDATE);
			modemUpdateButton.pack();
		}

		// The page is complete whenever the list reports no message, including when
		// getSelectedFirmware returned null.
		setErrorMessage(null);
		setPageComplete(true);
	}
}
