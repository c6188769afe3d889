package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.managers.UpdateFirmwareManager;
import com.pelviza.xctung.ui.configuration.FirmwaresListControl;
import com.pelviza.xctung.ui.configuration.FirmwaresListControlValidateListener;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.xbee.models.ModemFirmwareInstaller;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Tool dialog used to recover a radio module.
 * 
 */
public class RecoveryToolDialog extends AbstractToolDialog 
implements FirmwaresListControlValidateListener {

	// Variables.
	Combo portCombo;
	
	FirmwaresListControl firmwaresList;
	
	Button recoverButton;
	
	Button cellularButton; 
	
	private String initialPort;
	
	String selectedPort;
	String[] portNames;

	UpdateFirmwareManager updateFirmwareManager;

	boolean cellularUpdate = false;
	
	/**
	 * Class constructor. Instantiates a new {@link RecoveryToolDialog} with the given parent shell.
	 * 
	 * @param parentShell The parent shell.
	 * @param port Port of XBee module initially selected.
	 */
	public RecoveryToolDialog(Shell parentShell, String port) {
		// The description text is passed to the base dialog for its header.
		super(parentShell, 
				"Recover a Radio Module", 
				"This tool allows you to force a firmware update on radio modules with damaged firmware or recover a radio module from programming mode.");
		initialPort = port;
		// The manager is fetched once, when the dialog is built, and reused by recoverModule.
		updateFirmwareManager = XctungPlugin.getDefault().getUpdateFirmwareManager();
	}

	/* (non-Javadoc)
	 * Overrides method in org.eclipse.jface.window.Window
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Set the minimum size for the dialog.
		newShell.setMinimumSize(580, 480);
	}

	/* (non-Javadoc)
	 * Overrides method in org.eclipse.jface.dialogs.Dialog
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// Create the main composite.
		Composite container = (Composite)super.createDialogArea(parent);

		// Set the image of the dialog header.
		setHeaderImage(ImagesPalette.HEADER_TOOLS_RECOVERY.getImage());

		// Create the combo label an attach it to the main composite.
		Composite comboComp = new Composite(container, SWT.NONE);
		comboComp.setLayout(new GridLayout(2, false));
		comboComp.setLayoutData(new GridData(
				SWT.FILL, SWT.FILL, true, false));

		Label comboLabel = new Label(comboComp, SWT.NONE);
		GridData comboLabelData = new GridData (
				SWT.FILL, SWT.FILL, false, false);
		comboLabelData.verticalIndent = 4;
		comboLabel.setLayoutData (comboLabelData);
		comboLabel.setText("Select the COM port containing the module to recover: ");
		comboLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Create the combo for COM ports selection.
		if (XctungPlugin.isWindows()) 
			portCombo = new Combo(comboComp, SWT.READ_ONLY);
		else
			portCombo = new Combo(comboComp, SWT.NONE);

		GridData comboData = new GridData (SWT.FILL, SWT.FILL, true, false);
		portCombo.setLayoutData(comboData);
		portCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Notify when the port is selected.
		portCombo.addSelectionListener(new PortSelectListener(this));

		// Create a composite for the firmwares list.
		Composite listComp = new Composite(container, SWT.NONE);
		listComp.setLayout(new GridLayout(1, false));
		listComp.setLayoutData(new GridData(
				SWT.FILL, SWT.TOP, true, true));

		// Create a line separator.
		Label separator = new Label(listComp, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData (SWT.FILL, SWT.FILL, true, false));

		// Create firmwares list.
		firmwaresList = new FirmwaresListControl(listComp, null);
		// Initialize the list of firmwares.
		firmwaresList.initializeValues();
		// Notify if the selected firmware does not meet the requirements.
		firmwaresList.addValidationListener(this);
		
		cellularButton = new Button(listComp, SWT.CHECK);
		// Hidden until firmwaresListControlValidated finds a firmware that allows a modem update.
		cellularButton.setVisible(false);
		cellularButton.setText("Force the Cellular modem update");
		cellularButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		cellularButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		cellularButton.addSelectionListener(new CellularUpdateListener(this));
		
		// Runs last, once portCombo exists, because loadPorts fills and selects the combo.
		loadPorts();
		
		return container;
	}
	
	/**
	 * Loads the available COM ports.
	 */
	private void loadPorts() {
		ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(
				XctungPlugin.getStandardDisplay().getActiveShell());
		PortLoadRunnable runnable = new PortLoadRunnable(this);

		try {
			// Forks the runnable but blocks until it finishes, with no cancel button, so portNames
			// is read only after loading ends.
			progressDialog.run(true, false, runnable);
			
			portCombo.setItems(portNames);
			// The placeholder is always inserted at index 0 after the real ports, so the list is
			// never empty.
			portCombo.add("- Select port -", 0);

			if (portCombo.getItemCount() > 0) {
				boolean found = false;
				// With no initial port, the placeholder is selected and selectedPort becomes "-
				// Select port -".
				if (initialPort != null) {
					// Exact, case-sensitive match. If the initial port is not listed, nothing is
					// selected and selectedPort stays unset.
					for (int i = 0 ; i < portCombo.getItems().length; i++)
						if (portCombo.getItem(i).equals(initialPort)) {
							portCombo.select(i);
							selectedPort = initialPort;
							found = true;
							break;
						}

				} else {
					portCombo.select(0);
					selectedPort = portCombo.getText();
					found = true;
				}
				
				if (!found) {
					return;
				}
			}
			else {
				recoverButton.setEnabled(false);
				setError("You must select a serial port.");
				return;
			}
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			setError("Could not load the serial ports.");
		} catch (InterruptedException e) {
			e.printStackTrace();
			setError("Could not load the serial ports.");
		}		
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pelviza.xctung.ui.configuration.FirmwaresListControlValidateListener#
	 * firmwaresListControlValidated(java.lang.String)
	 */
	@Override
	public void firmwaresListControlValidated(String error) {
		// A firmware error disables Recover and skips both the port check and the cellular option
		// refresh.
		if (error != null) {
			recoverButton.setEnabled(false);
			setError(error);
			return;
		}
		
		// An empty combo or the placeholder counts as no port. Outside Windows the combo is
		// editable, so its text may be typed in.
		if (portCombo.getText() == null || portCombo.getText().equals("")
				|| portCombo.getText().equals("- Select port -"))
		{
			setError("You must select a serial port.");
			recoverButton.setEnabled(false);
		} else {
			setError(null);
			recoverButton.setEnabled(true);
		}
		
		// Show the cellular option only when the selected firmware allows a modem update.
		XBeeFirmware fw = firmwaresList.getSelectedFirmware();
		// Built only to ask whether modem firmware is available locally or remotely.
		ModemFirmwareInstaller installer = new ModemFirmwareInstaller(fw, null, new FirmwareUpdater(null, null, null, null), null);
		boolean showCellularOption = false;
		
		// The null check must come first, since fw is used by isUpdateRequired and later by
		// getModemVersion.
		if (fw != null
				&& ModemFirmwareInstaller.isUpdateRequired(null, fw) 
				&&  (installer.hasLocalFirmware() || installer.isDownloadAvailable())) {
			showCellularOption = true;
		}
		
		cellularButton.setVisible(showCellularOption);

		// Hiding the box also clears it, so a hidden option never forces a modem update.
		if (!showCellularOption) {
			cellularButton.setSelection(false);
			cellularUpdate = false;
		} else {
			if (fw.getModemVersion() != null)
			{
				cellularButton.setText(String.format("Force the Cellular modem update (%s)", fw.getModemVersion()));
				// Packs the box so it fits the longer label that now includes the modem version.
				cellularButton.pack();
			}
		}
	}
	
	/* (non-Javadoc)
	 * Method declared on Dialog.
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);

		recoverButton = createButton(parent, SWT.NONE, "Recover", true);
		// Stays disabled until a validation finds both a firmware and a real port.
		recoverButton.setEnabled(false);
		recoverButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		recoverButton.addSelectionListener(new RecoverButtonListener(this));

		// Add a modify listener for the combo.
		portCombo.addModifyListener(new PortModifyListener(this));
	}

	/* (non-Javadoc)
	 * Method declared in AbstractToolDialog.
	 * @see com.pelviza.xctung.ui.tools.AbstractToolDialog#getDialogMode()
	 */
	@Override
	protected int getDialogMode() {
		return 3;
	}

	/* (non-Javadoc)
	 * Method declared in AbstractToolDialog.
	 * @see com.pelviza.xctung.ui.tools.AbstractToolDialog#getDialogWidth()
	 */
	@Override
	protected int getDialogWidth() {
		// Matches the minimum width set in configureShell.
		return 580;
	}

	/* (non-Javadoc)
	 * Method declared in AbstractToolDialog.
	 * @see com.pelviza.xctung.ui.tools.AbstractToolDialog#getDialogHeight()
	 */
	@Override
	protected int getDialogHeight() {
		// Matches the minimum height set in configureShell.
		return 480;
	}

	/**
	 * Starts the firmware update of the module connected to the selected port.
	 */
	void recoverModule() {
		// Uses the stored selectedPort, not the combo's current text, and passes cellularUpdate as
		// the force flag for the modem.
		updateFirmwareManager.updateFirmware(null, selectedPort, firmwaresList.getSelectedFirmware(),
				"Recovering radio module", null, cellularUpdate);
	}
}
