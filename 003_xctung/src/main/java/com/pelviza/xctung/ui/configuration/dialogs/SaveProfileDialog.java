package com.pelviza.xctung.ui.configuration.dialogs;

import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.FlashFirmwareAction;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.ui.tools.AbstractToolDialog;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.xbee.models.ModemFirmwareInstaller;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;
import com.pelviza.xctung.xbee.ui.operations.OperationProgressHandler;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class implements a custom dialog that allows the user to enter the
 * description for the XBee configuration profile and other information related
 * to the profile.
 */
public class SaveProfileDialog extends AbstractToolDialog {

	// Constants.
	private final static String[] flashActionDescriptions = new String[FlashFirmwareAction.values().length];
	static {
		// Entry i describes FlashFirmwareAction.get(i). The combo maps its selection index back
		// through get(), so both must keep the same order.
		for (int i = 0; i < FlashFirmwareAction.values().length; i++)
			flashActionDescriptions[i] = FlashFirmwareAction.get(i).getDescription();
	}

	/**
	 * validate rejects any description that contains one of these strings. An empty description
	 * never reaches this check.
	 */
	private final static ArrayList INVALID_CHARACTERS = new ArrayList(); 
	static {
		// '>', '<' and '&' are not allowed in the profile description.
		INVALID_CHARACTERS.add(">");
		INVALID_CHARACTERS.add("<");
		INVALID_CHARACTERS.add("&");
	}

	private Button okButton;
	Button cellularFirmwareButton;
	Button microPythonButton;
	Button browseButton; 
	Button resetButton;
	Text micropythonPathText;
	Text descriptionText;
	Combo flashActionCombo;

	/**
	 * Defaults that the combo and check buttons are initialised from, so the widgets and the
	 * fields agree before any user input.
	 */
	FlashFirmwareAction flashAction = FlashFirmwareAction.FLASH_DIFFERENT;
	boolean attachModem = true;
	private boolean flag = false;

	boolean resetSettings = true;

	String micropythonAppPath;
	String description;

	XBeeProtocol protocol;

	ModemFirmwareInstaller modemFirmwareUpdate;

	/**
	 * Built when the dialog is constructed, with the shell active at that time. progressHandler
	 * reports to its monitor, and the same handler is passed to modemFirmwareUpdate and its
	 * FirmwareUpdater.
	 */
	GenericXBeeProgressDialog progressDialog = new GenericXBeeProgressDialog(XctungPlugin.getStandardDisplay().getActiveShell(),
			"Download firmware", 3);
	private OperationProgressHandler progressHandler = new OperationProgressHandler(progressDialog.getProgressMonitor());
	String destinationPath;

	XBeeFirmware firmware;

	/**
	 * Class constructor. Instantiates the {@code SaveProfileDialog} with the
	 * given parent and firmware.
	 * 
	 * @param parentShell
	 *            The parent shell of this dialog.
	 * @param firmware
	 *            The firmware for which to create the profile.
	 * 
	 * @see com.pelviza.xctung.firmware.models.XBeeFirmware
	 */
	public SaveProfileDialog(Shell parentShell, XBeeFirmware firmware) {
		super(parentShell, "Configure profile settings", "Configure other profile preferences based on the selected radio firmware.");
		this.firmware = firmware;

		// The hardware version is hex text with an optional 0x or 0X prefix, e.g. "0x4A" parses to
		// 74. Text that is not hex throws NumberFormatException here.
		HardwareVersion hwVersion = HardwareVersion.get(Integer.parseInt(firmware.getHardwareVersion().replace("0x", "").replace("0X", ""), 16));
		// The protocol decides whether the Cellular group is shown and whether OK goes through
		// modemFirmwareUpdate.
		protocol = XBeeProtocol.determineProtocol(hwVersion, firmware.getFirmwareVersion());
		modemFirmwareUpdate = new ModemFirmwareInstaller(firmware, null, new FirmwareUpdater(null, null, null, progressHandler), progressHandler);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Create super area.
		Composite area = (Composite) super.createDialogArea(parent);

		// Set the image.
		setHeaderImage(ImagesPalette.HEADER_PROFILE.getImage());

		// Add the description label.
		Label descriptionLabel = new Label(area, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		descriptionLabel.setLayoutData(gridData);
		descriptionLabel.setText("Description:");

		this.descriptionText = new Text(area, SWT.MULTI | SWT.V_SCROLL | SWT.WRAP | SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.heightHint = 60;
		this.descriptionText.setLayoutData(gridData);
		// Mirrors the text into description on every edit so validate and getDescription see the
		// current value.
		this.descriptionText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				description = descriptionText.getText();
				validate();
			}
		});

		// Configuration
		Group configurationGroup = new Group(area, SWT.NONE);
		configurationGroup.setLayout(new GridLayout(2, false));
		configurationGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		configurationGroup.setText("Radio firmware");

		Label flashActionLabel = new Label(configurationGroup, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.horizontalIndent = 10;
		flashActionLabel.setLayoutData(gridData);
		flashActionLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		flashActionLabel.setText("Radio firmware flash action:");

		this.flashActionCombo = new Combo(configurationGroup, SWT.READ_ONLY);
		GridData comboData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		flashActionCombo.setLayoutData(comboData);
		flashActionCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
		flashActionCombo.setItems(flashActionDescriptions);
		// Selects by getID(), which assumes an action's ID equals its index in
		// flashActionDescriptions.
		flashActionCombo.select(flashAction.getID());
		flashActionCombo.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * @see
			 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse
			 * .swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				flashAction = FlashFirmwareAction.get(flashActionCombo.getSelectionIndex());
				validate();
			}
		});

		// Reset before writing profile settings
		resetButton = new Button(configurationGroup, SWT.CHECK);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gridData.horizontalIndent = 10;
		resetButton.setLayoutData(gridData);
		resetButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		resetButton.setText(" Reset device settings before applying the profile ones");
		resetButton.setSelection(resetSettings);
		resetButton.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * @see
			 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse
			 * .swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				resetSettings = resetButton.getSelection();
				validate();
			}
		});

		// Configuration: Cellular
		if (protocol == XBeeProtocol.CELLULAR) {
			Group cellularGroup = new Group(area, SWT.NONE);
			cellularGroup.setLayout(new GridLayout());
			cellularGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			cellularGroup.setText("Cellular firmware");

			cellularFirmwareButton = new Button(cellularGroup, SWT.CHECK);
			gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gridData.horizontalIndent = 10;
			cellularFirmwareButton.setLayoutData(gridData);
			cellularFirmwareButton.setFont(FontsPalette.FONT_STANDARD.getFont());
			cellularFirmwareButton.setText(" Attach Cellular modem firmware");
			cellularFirmwareButton.setSelection(attachModem);
			cellularFirmwareButton.addSelectionListener(new SelectionAdapter() {
				/*
				 * (non-Javadoc)
				 * @see
				 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org
				 * .eclipse.swt.events.SelectionEvent)
				 */
				@Override
				public void widgetSelected(SelectionEvent e) {
					attachModem = cellularFirmwareButton.getSelection();
					validate();
				}
			});
		}

		// Return the area.
		return area;
	}

	/**
	 * Validates this dialog values.
	 */
	final void validate() {
		// Validate the flash radio firmware action.
		if (flashActionCombo != null && flashActionCombo.getSelectionIndex() < 0) {
			// okButton is dereferenced on every failing path, so validate must not run before
			// createButtonsForButtonBar has created it.
			setError("Select one radio firmware flash action.");
			okButton.setEnabled(false);
			return;
		}
		// The MicroPython path rules apply only while that check button exists and is selected. An
		// empty path and a path to a missing file both disable OK.
		if (microPythonButton != null && microPythonButton.getSelection()) {
			if (micropythonAppPath == null || micropythonAppPath.length() == 0) {
				setError("Browse the MicroPython application to attach.");
				okButton.setEnabled(false);
				return;
			}
			File micropythonApp = new File(micropythonAppPath);
			if (!micropythonApp.exists()) {
				setError("Selected MicroPython application does not exist.");
				okButton.setEnabled(false);
				return;
			}
		}
		// Validate the configuration description.
		if (description == null || description.length() <= 0) {
			setError(null);
			okButton.setEnabled(true);
			return;
		}
		// Check if the description contains any invalid characters and show appropriate error message if so.
		Iterator iterator = INVALID_CHARACTERS.iterator();
		while(iterator.hasNext()) {
			String character = (String)iterator.next();
			if (description.contains(character)) {
				setError("Description contains invalid characters.");
				okButton.setEnabled(false);
				return;
			}
		}

		setError(null);
		okButton.setEnabled(true);
	}

	/**
	 * Returns the radio firmware action.
	 * 
	 * @return FlashFirmwareAction The flash radio firmware action.
	 */
	public FlashFirmwareAction getFlashRadioFirmwareAction() {
		return flashAction;
	}

	/**
	 * Returns whether to attach modem firmware.
	 * 
	 * @return AttachModem True to enable the attachment of the modem firmware, false otherwise.
	 */
	public boolean attachModemFirmware() {
		return attachModem;
	}

	/**
	 * Returns the path to the MicroPython application.
	 * 
	 * @return String The path to MicroPython application. {@code null} if MicroPython service not enabled.
	 */
	public String getMicroPythonAppPath() {
		// The stored path is kept while unchecked, but it is reported only while the check button
		// is selected.
		if (microPythonButton != null && microPythonButton.getSelection())
			return micropythonAppPath;
		return null;
	}

	/**
	 * Returns the description of the configuration profile to write.
	 * 
	 * @return The description of this profile.
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * Returns if must reset XBee device settings before writing profile
	 * settings.
	 * 
	 * @return {@code true} if must reset device settings, {@code false}
	 *         otherwise.
	 */
	public boolean getResetSettings() {
		return resetSettings;
	}

	@Override
	protected int getDialogMode() {
		return 1;
	}

	@Override
	protected int getDialogWidth() {
		return 420;
	}

	@Override
	protected int getDialogHeight() {
		return 150;
	}

	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);

		shell.setText("Profile configuration");

		shell.addShellListener(new ShellListener() {
			public void shellClosed(ShellEvent e) {
			}

			public void shellDeiconified(ShellEvent e) {
			}

			public void shellActivated(ShellEvent e) {
				// On each activation the width is forced to 420, matching getDialogWidth. The
				// height is recomputed with -1 (SWT.DEFAULT) so that optional groups fit.
				shell.setSize(420, shell.computeSize(-1, -1).y);
			}

			public void shellIconified(ShellEvent e) {
			}

			public void shellDeactivated(ShellEvent e) {
			}
		});
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		cancelButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Custom button ID so pressing it does not close the dialog by itself.
		this.okButton = createButton(parent, 3, IDialogConstants.OK_LABEL, true);
		this.okButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Starts disabled. The validate call at the end of this method enables it once the current
		// values pass.
		this.okButton.setEnabled(false);
		this.okButton.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * @see
			 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse
			 * .swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Cellular only. When modemFirmwareUpdate.hasLocalFirmware() is false, download()
				// runs inside the progress dialog and hasLocalFirmware() is checked again before
				// the file is asked for.
				if (protocol == XBeeProtocol.CELLULAR) {
					if (!modemFirmwareUpdate.hasLocalFirmware()) {
						try {
							// fork=true runs the runnable off the UI thread, and cancelable=false
							// hides Cancel. run blocks until the runnable returns.
							progressDialog.run(true, false, new IRunnableWithProgress() {
								public void run(IProgressMonitor monitor) {
									// Download the firmware file.
									modemFirmwareUpdate.download();
									if (modemFirmwareUpdate.hasLocalFirmware()) {
										// Widgets must be created on the UI thread, so the file
										// dialog is opened through syncExec from the worker
										// thread.
										XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
											@Override
											public void run() {
												FileDialog fileDialog = new FileDialog(XctungPlugin.getStandardDisplay().getActiveShell(), SWT.SAVE);
												fileDialog.setOverwrite(true);
												fileDialog.setText("Select the destination profile file.");
												fileDialog.setFilterExtensions(new String[] { "*.xpro" });
												// For firmware version 1009 the suggested name is
												// profile_1009.xpro.
												fileDialog.setFileName("profile_" + firmware.getFirmwareVersion() + ".xpro");

												// Open the dialog.
												destinationPath = fileDialog.open();
												if (destinationPath != null)
													close();
											}
										});
									} else {
										// On failure the text from getLastError() is shown and the dialog
										// stays open, so OK can be pressed again.
										XctungPlugin.openError("Error downloading modem firmware", modemFirmwareUpdate.getLastError());
									}

								}
							});
						} catch (InvocationTargetException e1) {
							// Both exceptions are only printed, and the dialog stays open.
							e1.printStackTrace();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						// Returns so that the non-cellular file dialog below is not opened a
						// second time.
						return;
					}
				}
				// Prepare the file dialog.
				FileDialog fileDialog = new FileDialog(XctungPlugin.getStandardDisplay().getActiveShell(), SWT.SAVE);
				fileDialog.setOverwrite(true);
				fileDialog.setText("Select the destination profile file.");
				fileDialog.setFilterExtensions(new String[] { "*.xpro" });
				fileDialog.setFileName("profile_" + firmware.getFirmwareVersion() + ".xpro");

				// Open the dialog.
				destinationPath = fileDialog.open();
				// A cancelled file dialog leaves destinationPath null and the dialog open. close()
				// runs only with a chosen path, which getDestinationPath then returns.
				if (destinationPath != null)
					close();
			}

		});

		// Validate the dialog data.
		validate();
	}

	/**
	 * Gets the absolute path of the destination profile file.
	 * 
	 * @return The destination file path. May be {@code null} if the user cancels the dialog.
	 */
	public String getDestinationPath() {
		return destinationPath;
	}

}
