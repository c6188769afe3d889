/*
 * Tool dialog that splits a resizable, non-blocking window into two panes: a firmware list on the
 * left and a settings explorer on the right. The list reports each validation back to this dialog,
 * which loads the selected firmware into the explorer. The explorer is then the only place where
 * the chosen firmware's settings are shown.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.ui.configuration.FirmwaresListControl;
import com.pelviza.xctung.ui.configuration.FirmwaresListControlValidateListener;
import com.pelviza.xctung.ui.firmwareexplorer.FirmwareExplorerConfigurationControl;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Tool dialog to browse the firmwares of the firmware library and their settings, with no device.
 * 
 * <p>Its container carries this dialog as data, so the firmwares list offers every firmware
 * instead of those compatible with a device.</p>
 */
public class FirmwareExplorerDialog extends AbstractToolDialog implements FirmwaresListControlValidateListener {

	// Variables.
	private FirmwaresListControl firmwaresList;
	private FirmwareExplorerConfigurationControl explorerControl;

	/**
	 * Class constructor.
	 * 
	 * @param parentShell The parent shell.
	 */
	public FirmwareExplorerDialog(Shell parentShell) {
		super(parentShell, "Firmware Explorer", "This tool allows you to browse the firmwares of the library and their settings.");
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setMinimumSize(900, 600);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite)super.createDialogArea(parent);
		setHeaderImage(ImagesPalette.HEADER_TOOLS_FIRMWARE_EXPLORER.getImage());
		container.setData(this);

		SashForm sashForm = new SashForm(container, SWT.HORIZONTAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite listComposite = new Composite(sashForm, SWT.NONE);
		listComposite.setLayout(new GridLayout(1, false));
		// The list is built with a null second argument, filled, and only then registered with
		// this dialog, so validation results from then on reach firmwaresListControlValidated.
		firmwaresList = new FirmwaresListControl(listComposite, null);
		firmwaresList.initializeValues();
		firmwaresList.addValidationListener(this);

		Composite settingsComposite = new Composite(sashForm, SWT.NONE);
		settingsComposite.setLayout(new GridLayout(1, false));
		settingsComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// The explorer also receives this dialog, and its toolbar controls are enabled as soon as
		// it is created.
		explorerControl = new FirmwareExplorerConfigurationControl(settingsComposite, this);
		explorerControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		explorerControl.enableToolBarControls(true);

		// Weights are relative. The list pane gets 35 parts of 100 and the settings pane 65, so in
		// the 1000-pixel-wide dialog the list takes about 350 pixels before sash and trim.
		sashForm.setWeights(new int[] {35, 65});
		return container;
	}

	/**
	 * When the list reports an error or has no selection, nothing is loaded, and the explorer
	 * keeps whatever firmware it showed last. Null is passed as the second argument to
	 * loadFirmware.
	 */
	@Override
	public void firmwaresListControlValidated(String errorMessage) {
		// Only a valid selection is a firmware to show.
		if (errorMessage == null && firmwaresList.getSelectedFirmware() != null)
			explorerControl.loadFirmware(firmwaresList.getSelectedFirmware(), null);
	}

	@Override
	protected int getDialogMode() {
		// configureShell keeps the shell at no less than 900 by 600, below the 1000 by 700 size
		// returned further down.
		return DIALOG_MODE_NON_BLOCK_RESIZE;
	}

	@Override
	protected int getDialogWidth() {
		return 1000;
	}

	@Override
	protected int getDialogHeight() {
		return 700;
	}
}
