package com.pelviza.xctung.uicomponents.dialogs;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.models.DisplayPolicy;
import com.pelviza.xctung.firmware.models.ModemVersionNote;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.utils.VersionUtils;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog that allows selecting the target version of the XBee modem during a firmware update when updating
 * a cellular device.
 */
public class ModemVersionDialog extends Dialog {
	
	private static final String DIALOG_TITLE = "Select modem version";
	
	private static final String TEXT_INTRO = "The update process requires an update of the XBee cellular modem too. " +
			"Select the desired modem version from the list please.";
	private static final String TEXT_SELECT_VERSION = "Modem version:";

	// Dialog dimensions
	private static final int DIALOG_WIDTH = 380;
	private static final int DIALOG_HEIGHT = 230;
	
	private XBeeFirmware targetFirmware;
	private String[] modemVersions;
	
	private String selectedModemVersion;
	
	private boolean isUpgrade;
	private boolean isDowngrade;
	
	// Widgets
	private Combo modemVersionsCombo;
	private Composite warningComposite;
	private Label warningLabel;
	private Button okButton;
	
	/**
	 * Creates a new instance of the {@code ModemVersionDialog} class.
	 * 
	 * @param parentShell The parent shell of the dialog.
	 * @param targetFirmware The target firmware to extract modem versions from.
	 * @param xbeeDevice The {@link XBeeDevice} to update to the target firmware.
	 */
	public ModemVersionDialog(Shell parentShell, XBeeFirmware targetFirmware, XBeeDevice xbeeDevice) {
		super(parentShell);
		
		this.targetFirmware = targetFirmware;
		
		// Without a device there is nothing to compare against, so both flags are set and notes
		// limited to upgrades or downgrades are shown too.
		if (xbeeDevice == null) {
			isUpgrade = true;
			isDowngrade = true;
		} else {
			// A compare result of 2 counts as an upgrade and 1 as a downgrade. Any other result
			// leaves both flags false, so only notes with the ALWAYS policy are shown.
			isUpgrade = VersionUtils.compareHexVersions(xbeeDevice.getFirmwareVersion(),
					targetFirmware.getFirmwareVersion()) == 2;
			isDowngrade = VersionUtils.compareHexVersions(xbeeDevice.getFirmwareVersion(),
					targetFirmware.getFirmwareVersion()) == 1;
		}
		
		modemVersions = XBeeAddon.getAvailableModemVersions(targetFirmware, xbeeDevice);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Centering is relative to the currently active shell, not the parent shell passed in.
		UIComponentsPlugin.centerAndResizeDialog(UIComponentsPlugin.getStandardDisplay().getActiveShell(), newShell, DIALOG_WIDTH, DIALOG_HEIGHT);
		newShell.setText(DIALOG_TITLE);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		
		// Set dialog background.
		parent.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// INHERIT_FORCE makes every child widget take the white background as well.
		parent.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// Main composite.
		Composite mainComposite = new Composite(parent, SWT.NONE);
		GridLayout gl_mainComposite = new GridLayout(2, false);
		gl_mainComposite.marginWidth = 8;
		gl_mainComposite.marginHeight = 8;
		gl_mainComposite.marginTop = 0;
		mainComposite.setLayout(gl_mainComposite);
		mainComposite.setLayoutData(new GridData(SWT.FILL,  SWT.FILL,  true,  true));

		// Description.
		Label introLabel = new Label(mainComposite, SWT.WRAP);
		introLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		introLabel.setText(TEXT_INTRO);
		introLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		
		// Select modem version label.
		Label selectModemVersionLabel = new Label(mainComposite, SWT.WRAP);
		selectModemVersionLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		selectModemVersionLabel.setText(TEXT_SELECT_VERSION);
		GridData gd_label = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_label.verticalIndent = 10;
		selectModemVersionLabel.setLayoutData(gd_label);
		
		// Modem versions combo.
		modemVersionsCombo = new Combo(mainComposite, SWT.READ_ONLY);
		modemVersionsCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
		modemVersionsCombo.setItems(modemVersions);
		GridData gd_combo = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_combo.verticalIndent = 10;
		modemVersionsCombo.setLayoutData(gd_combo);
		modemVersionsCombo.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Store selected modem version.
				selectedModemVersion = modemVersionsCombo.getText();
				// Notes info.
				updateModemHelpText();
				// Update OK button's state.
				okButton.setEnabled(selectedModemVersion != null);
			}
		});
		
		// Warning composite.
		warningComposite = new Composite(mainComposite, SWT.NONE);
		GridLayout gl_warning = new GridLayout(2, false);
		gl_warning.marginWidth = 0;
		warningComposite.setLayout(gl_warning);
		GridData gd_warning = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd_warning.minimumHeight = 60;
		warningComposite.setLayoutData(gd_warning);
		// The composite is hidden but not excluded from the layout, so its 60-pixel minimum height
		// stays reserved and the dialog does not jump when a warning appears.
		warningComposite.setVisible(false);

		// Warning icon.
		Label warningIconLabel = new Label(warningComposite, SWT.NONE);
		warningIconLabel.setImage(ImagesPalette.OBJ_16_WARNING.getImage());
		GridData gd_label_1 = new GridData(SWT.FILL, SWT.TOP, false, false);
		gd_label_1.horizontalIndent = 25;
		gd_label_1.widthHint = 20;
		warningIconLabel.setLayoutData(gd_label_1);

		// Warning label.
		warningLabel = new Label(warningComposite, SWT.WRAP);
		GridData gd_warningLabel = new GridData(SWT.FILL, SWT.FILL, true, true);
		warningLabel.setLayoutData(gd_warningLabel);
		warningLabel.setText("");
		warningLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		// If available, select the first modem version.
		if (modemVersions.length > 0) {
			modemVersionsCombo.select(0);
			// Store the selection before updating the help text, which looks up the note by this
			// value.
			selectedModemVersion = modemVersionsCombo.getText();
			updateModemHelpText();
		}
		
		return mainComposite;
	}
	

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		parent.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		parent.setBackgroundMode(SWT.INHERIT_FORCE);

		// The cancel button uses the abort label but returns CANCEL_ID.
		Button cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.ABORT_LABEL, false);
		cancelButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		okButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// Enable OK button only if a modem version is selected.
		okButton.setEnabled(selectedModemVersion != null);
	}

	/**
	 * Returns the modem version string selected by the user.
	 * 
	 * @return The selected {@code String} modem firmware version, {@code null} if no modem version was selected.
	 * 
	 * @see #open()
	 */
	public String getSelectedModemVersion() {
		// This keeps the last selection even if the dialog was cancelled, so check the return code
		// of open() first.
		return selectedModemVersion;
	}

	/**
	 * Updates the dialog text according to the selected modem version.
	 */
	private void updateModemHelpText() {
		// Clear old text first so nothing stale remains when the firmware has no notes.
		warningLabel.setText("");
		if (!targetFirmware.hasModemVersionNotes())
			return;
		
		ModemVersionNote modemNote = targetFirmware.getModemVersionNote(selectedModemVersion);
		if (modemNote != null) {
			// && binds tighter than ||, so each policy is paired with its own flag.
			boolean showWarning = modemNote.getDisplay() == DisplayPolicy.ALWAYS 
					|| isUpgrade && modemNote.getDisplay() == DisplayPolicy.UPGRADE
					|| isDowngrade && modemNote.getDisplay() == DisplayPolicy.DOWNGRADE; 
			warningComposite.setVisible(showWarning);
			warningLabel.setText(showWarning ? modemNote.getText() : "");
			// Repack and relayout so the wrapped warning text gets its new height.
			warningComposite.pack();
			warningComposite.getParent().layout();
		} else {
			warningComposite.setVisible(false);
		}
	}
}
