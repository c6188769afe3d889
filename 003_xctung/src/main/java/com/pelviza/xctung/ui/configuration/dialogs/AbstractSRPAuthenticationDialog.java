/*
 * Builds a dialog that lets the user set an XBee device's SRP salt and verifier, either from a
 * password (basic mode) or by typing the hex values directly (advanced mode). Subclasses supply
 * the AT commands of the salt and the four verifier parts, plus the SRP username. The constructor
 * reads those five settings from the firmware model and keeps their values so that settingsChanged
 * can later tell whether any of them were overwritten. createDialogArea builds the widgets and
 * stores them in package-private fields, which the listener classes in this package read and
 * enable or disable directly. Pressing OK splits the verifier text into four pieces, writes them
 * and the salt back into the firmware settings and, when a device is present, onto the device.
 */
package com.pelviza.xctung.ui.configuration.dialogs;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.security.SecureRandom;

import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * This abstract class represents a dialog to configure the SRP authentication
 * parameters (salt and verifier) of an XBee device.
 */
public abstract class AbstractSRPAuthenticationDialog extends Dialog {
	
	/**
	 * Toolbar items are package-private so that the mode, copy and show-password listeners can
	 * enable them and read their selection state.
	 */
	ToolItem showPasswordItem;
	ToolItem copySaltItem;
	ToolItem copyVerifierItem;
	
	/**
	 * Widgets are created in createDialogArea and stay null until then. The listeners that touch
	 * them are only attached to widgets created in that same method.
	 */
	Button basicButton;
	Button advancedButton;
	Text passwordText;
	Text verifierText;
	Label verifierInfoLabel;
	Text saltText;

	/**
	 * Firmware model that holds the salt and verifier AT settings. It is read in the constructor,
	 * shown in createDialogArea and written by OkSelectionListener.
	 */
	XBeeFirmware firmware;
	/**
	 * Target device. When it is null, OK only updates the firmware model and closes the dialog
	 * without writing anything.
	 */
	XBeeDevice device;
	private String title;
	private String description;
	private Image image;
	/**
	 * Tooltip strings are protected and set in the constructor. A subclass constructor can
	 * overwrite them before createDialogArea reads them.
	 */
	protected String tooltipVerifier;
	/**
	 * Verifier part values read in the constructor. They are never changed afterwards and serve
	 * only as the baseline for settingsChanged.
	 */
	private String initialVerifierPart2;
	private String initialVerifierPart4;
	private String initialVerifierPart3;
	/**
	 * Salt value as it was when the dialog was constructed.
	 */
	private String initialSalt;
	/**
	 * Echo character of the password field as created, saved so that ShowPasswordSelectionListener
	 * can restore it when the password is hidden again.
	 */
	char echoChar;
	/**
	 * OK button built by hand in createButtonsForButtonBar. Every mode, password, salt and
	 * verifier listener recomputes its enabled state with the same rule.
	 */
	Button okButton;
	Label warningIconLabel;
	Label warningLabel;
	/**
	 * Warning shown in advanced mode: a verifier entered by hand is only usable if the user knows
	 * the password behind it.
	 */
	protected String textWarning;
	Label passwordLabel;
	Label verifierLabel;
	protected String tooltipSalt;
	Label passwordInfoLabel;
	Label saltInfoLabel;
	Label saltLabel;
	private String initialVerifierPart1;
	/**
	 * Source of the 4 random salt bytes, which are generated anew on every non-empty password
	 * edit.
	 */
	SecureRandom random;
	/**
	 * Produces the SRP verifier from the salt, the username and the password. It is set up once in
	 * the constructor and reused for every password edit.
	 */
	SRP6VerifierGenerator verifierGenerator;
	protected String tooltipPassword;

	/**
	 * Abstract method, must return the AT command of the SRP salt.
	 * 
	 * @return The AT command of the SRP salt.
	 */
	protected abstract String getSaltATCommand();
	
	/**
	 * Abstract method, must return the AT command of the first part of the
	 * SRP verifier.
	 * 
	 * @return The AT command of the first part of the SRP verifier.
	 */
	protected abstract String getVerifier1ATCommand();
	
	/**
	 * Abstract method, must return the AT command of the second part of the
	 * SRP verifier.
	 * 
	 * @return The AT command of the second part of the SRP verifier.
	 */
	protected abstract String getVerifier2ATCommand();
	
	/**
	 * Abstract method, must return the AT command of the third part of the
	 * SRP verifier.
	 * 
	 * @return The AT command of the third part of the SRP verifier.
	 */
	protected abstract String getVerifier3ATCommand();
	
	/**
	 * Abstract method, must return the AT command of the fourth part of the
	 * SRP verifier.
	 * 
	 * @return The AT command of the fourth part of the SRP verifier.
	 */
	protected abstract String getVerifier4ATCommand();
	
	/**
	 * Abstract method, must return the SRP username.
	 * 
	 * @return The SRP username.
	 */
	protected abstract String getSRPUsername();
	
	/**
	 * Generates a new instance of {@code AbstractSRPAuthenticationDialog}.
	 * 
	 * @param shell The parent shell of the dialog.
	 * @param device The XBee device.
	 * @param firmware The XBee firmware object.
	 * @param title The title of the dialog.
	 * @param description The description of the dialog.
	 * @param image The image to display in the description.
	 */
	public AbstractSRPAuthenticationDialog(Shell shell, XBeeDevice device,
			XBeeFirmware firmware, String title, String description, Image image) {
		// Everything after this call only stores state. No widget exists until JFace calls
		// createDialogArea.
		super(shell);
		this.device = device;
		this.firmware = firmware;
		this.title = title;
		this.description = description;
		this.image = image;
		// One SecureRandom per dialog, shared by all password edits through the random field.
		this.random = new SecureRandom();
		this.verifierGenerator = new SRP6VerifierGenerator();
		// Uses the RFC 5054 1024-bit group with SHA-256. A verifier is below that group's 1024-bit
		// prime, so it fits in 256 hex digits, which is the verifier field's limit and the length
		// the OK rule checks.
		this.verifierGenerator.init(SRP6StandardGroups.rfc5054_1024, new SHA256Digest());
		// Reads all five subclass AT settings from the firmware now, before any widget exists, so
		// the baseline reflects the state before the user edits anything.
		this.initialSalt = firmware.getAtSetting(getSaltATCommand()).getCurrentValue();
		this.initialVerifierPart1 = firmware.getAtSetting(getVerifier1ATCommand()).getCurrentValue();
		this.initialVerifierPart2 = firmware.getAtSetting(getVerifier2ATCommand()).getCurrentValue();
		this.initialVerifierPart3 = firmware.getAtSetting(getVerifier3ATCommand()).getCurrentValue();
		this.initialVerifierPart4 = firmware.getAtSetting(getVerifier4ATCommand()).getCurrentValue();
		this.textWarning = "Note that you must know the password which originated this verifier. "
				+ "Performing an SRP authentication requires the known password.";
		// The tooltips for the password, salt and verifier fields are assigned here, and
		// createDialogArea puts them on the matching info icons.
		this.tooltipPassword = "A secure password. It will be asked when you perform an SRP authentication"; //$NON-NLS-1$
		this.tooltipSalt = "An hexadecimal 4-bytes random number"; //$NON-NLS-1$
		this.tooltipVerifier = "An hexadecimal 128-bytes password verifier generated from the salt and the password"; //$NON-NLS-1$
	}
	
	/**
	 * Returns whether the salt or verifier settings have changed or not.
	 * 
	 * @return {@code true} if the settings have changed, {@code false} 
	 * otherwise.
	 */
	public boolean settingsChanged() {
		
		// Compares each current firmware value with the value stored in the constructor. It
		// returns false only when all five still match; a difference in any single part, even one
		// of the four verifier pieces, returns true.
		if (firmware.getAtSetting(getSaltATCommand()).getCurrentValue().equals(initialSalt) 
				&& firmware.getAtSetting(getVerifier1ATCommand()).getCurrentValue().equals(initialVerifierPart1)
				&& firmware.getAtSetting(getVerifier2ATCommand()).getCurrentValue().equals(initialVerifierPart2)
				&& firmware.getAtSetting(getVerifier3ATCommand()).getCurrentValue().equals(initialVerifierPart3)
				&& firmware.getAtSetting(getVerifier4ATCommand()).getCurrentValue().equals(initialVerifierPart4))
			return false;
		// Reached as soon as the salt or any verifier part differs from its baseline.
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		// The standard JFace shell setup runs first, then the size and title are overridden.
		super.configureShell(newShell);
		
		// Dimensions.
		int initialWidth = 460;
		// The 460 by 510 size is passed to centerAndResizeDialog together with the currently
		// active shell.
		int initialHeight = 510;
		
		// Centres the dialog relative to the active shell of the standard display.
		UIComponentsPlugin.centerAndResizeDialog(XctungPlugin.getStandardDisplay()
				.getActiveShell(), newShell, initialWidth, initialHeight);
		
		// Title.
		newShell.setText(title);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// Override the default layout dimensions so we can make a banner be
		// shown at the container top.
		GridLayout parentLayout = (GridLayout)parent.getLayout();
		// Zero margins and spacing let the white banner reach the edges of the dialog and sit
		// directly on the separator below it.
		parentLayout.marginHeight = 0;
		parentLayout.marginWidth = 0;
		parentLayout.verticalSpacing = 0;
		
		/*
		 * Head composite.
		 */
		Composite topComposite = new Composite(parent, SWT.NONE);
		// Two columns: the description text on the left and the banner image on the right.
		GridLayout topLayout = new GridLayout(2, false);
		topLayout.marginWidth = 0;
		topLayout.marginHeight = 0;
		topComposite.setLayout(topLayout);
		GridData topData = new GridData(SWT.FILL, SWT.FILL, true, false);
		// A fixed height of 83 keeps the banner strip from growing with the description.
		topData.heightHint = 83;
		topComposite.setLayoutData(topData);
		// The banner strip is painted white.
		topComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// INHERIT_DEFAULT makes the description and banner labels show the white background
		// instead of their own default colour.
		topComposite.setBackgroundMode(SWT.INHERIT_DEFAULT);
		
		// Composite that holds the text.
		Composite headerComposite = new Composite(topComposite, SWT.NONE);
		// Margins of 12 and 8 keep the description off the banner edges.
		GridLayout headerLayout = new GridLayout(2, false);
		headerLayout.marginWidth = 12;
		headerLayout.marginHeight = 8;
		headerComposite.setLayout(headerLayout);
		headerComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Description label.
		Label descriptionLabel = new Label(headerComposite, SWT.WRAP);
		// SWT.WRAP together with a horizontal fill lets long descriptions wrap inside the banner
		// rather than widen it.
		descriptionLabel.setText(description);
		descriptionLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// Banner label.
		Label bannerLabel = new Label(topComposite, SWT.NONE);
		// The banner image is centred vertically and takes only its natural width.
		bannerLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
		bannerLabel.setImage(image);

		// Separator.
		Label sashLabel = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		// Horizontal separator between the banner and the form.
		sashLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		/*
		 * Content composite.
		 */
		Composite mainComposite = new Composite(parent, SWT.NONE);
		// A single-column content area with 10-pixel margins holds the configuration group.
		GridLayout mainLayout = new GridLayout(1, false);
		mainComposite.setLayout(mainLayout);
		// The margins are set after setLayout, which still works because GridLayout reads them
		// only when laying out.
		mainLayout.marginHeight = 10;
		mainLayout.marginWidth = 10;
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Group container.
		Group configurationGroup = new Group(mainComposite, SWT.NONE);
		// Each form row has four columns: info icon, label, input field and toolbar. The radio
		// buttons and the warning block span all four.
		GridLayout groupLayout = new GridLayout(4, false);
		groupLayout.marginHeight = 10;
		groupLayout.marginWidth = 10;
		configurationGroup.setLayout(groupLayout);
		configurationGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Radio button for basic mode.
		basicButton = new Button(configurationGroup, SWT.RADIO);
		// The radio button spans all four columns as a row heading.
		GridData data7 = new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1);
		basicButton.setLayoutData(data7);
		basicButton.setText("Basic configuration");
		// Basic mode is preselected, which is why the salt, verifier and warning widgets below
		// start disabled.
		basicButton.setSelection(true);
		basicButton.addSelectionListener(new BasicModeSelectionListener(this));
		
		// Info icon whose tooltip explains the password. The hand cursor hints that hovering over
		// it shows help.
		passwordInfoLabel = new Label(configurationGroup, SWT.NONE);
		GridData infoLabelData7 = new GridData(SWT.FILL, SWT.CENTER, false, false);
		infoLabelData7.horizontalIndent = 15;
		infoLabelData7.verticalIndent = 10; 
		passwordInfoLabel.setLayoutData(infoLabelData7);
		passwordInfoLabel.setImage(ImagesPalette.OBJ_16_INFO.getImage());
		passwordInfoLabel.setToolTipText(tooltipPassword);
		passwordInfoLabel.setCursor(UIComponentsPlugin.getDefault().getHandCursor());
		
		passwordLabel = new Label(configurationGroup, SWT.NONE);
		GridData passwordLabelData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		passwordLabelData.verticalIndent = 10;
		passwordLabel.setLayoutData(passwordLabelData);
		passwordLabel.setText("Password: ");
		
		// SWT.PASSWORD masks the typed text. The echo character it gets by default is captured
		// just below.
		passwordText = new Text(configurationGroup, SWT.BORDER | SWT.PASSWORD);
		GridData passwordTextData = new GridData(SWT.FILL, SWT.FILL, true, false);
		passwordTextData.verticalIndent = 10;
		passwordText.setLayoutData(passwordTextData);
		// The password field receives focus because basic mode is the starting mode.
		passwordText.forceFocus();
		// Must run before any toggle of showPasswordItem, because setting the echo char to '\0'
		// would lose the original.
		echoChar = passwordText.getEchoChar(); // Save to restore it later.
		// On every change, the listener creates a new random salt and verifier from the password.
		passwordText.addModifyListener(new PasswordModifyListener(this));
		
		ToolBar toolBar = new ToolBar(configurationGroup, SWT.HORIZONTAL);
		GridData toolBarData = new GridData(SWT.FILL, SWT.FILL, false, false);
		toolBarData.verticalIndent = 10;
		toolBar.setLayoutData(toolBarData);
		
		// SWT.CHECK makes the eye item keep a pressed or released state, which
		// ShowPasswordSelectionListener reads through getSelection.
		showPasswordItem = new ToolItem(toolBar, SWT.CHECK);
		showPasswordItem.setImage(ImagesPalette.OBJ_16_EYE.getImage());
		showPasswordItem.setToolTipText("Show password");
		showPasswordItem.addSelectionListener(new ShowPasswordSelectionListener(this));
		
		// Radio button for advanced mode.
		advancedButton = new Button(configurationGroup, SWT.RADIO);
		// Spans all four columns, with an extra 15 pixels of indent to separate it from the basic
		// section.
		GridData data11 = new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1);
		data11.verticalIndent = 15;
		advancedButton.setLayoutData(data11);
		advancedButton.setText("Advanced configuration");
		// This listener enables the salt and verifier rows and disables the password row.
		advancedButton.addSelectionListener(new AdvancedModeSelectionListener(this));
		
		saltInfoLabel = new Label(configurationGroup, SWT.NONE);
		GridData infoLabelData1 = new GridData(SWT.FILL, SWT.CENTER, false, false);
		infoLabelData1.horizontalIndent = 15;
		infoLabelData1.verticalIndent = 10; 
		saltInfoLabel.setLayoutData(infoLabelData1);
		saltInfoLabel.setImage(ImagesPalette.OBJ_16_INFO.getImage());
		saltInfoLabel.setToolTipText(tooltipSalt);
		saltInfoLabel.setCursor(UIComponentsPlugin.getDefault().getHandCursor());
		// The salt row widgets start disabled and are enabled by AdvancedModeSelectionListener.
		saltInfoLabel.setEnabled(false);
		
		saltLabel = new Label(configurationGroup, SWT.NONE);
		GridData saltLabelData1 = new GridData(SWT.FILL, SWT.CENTER, false, false);
		saltLabelData1.verticalIndent = 10;
		saltLabel.setLayoutData(saltLabelData1);
		saltLabel.setText("Salt: ");
		saltLabel.setEnabled(false);
		
		saltText = new Text(configurationGroup, SWT.BORDER);
		GridData data21 = new GridData(SWT.FILL, SWT.FILL, true, false);
		data21.verticalIndent = 10;
		saltText.setLayoutData(data21);
		saltText.setEnabled(false);
		saltText.setFont(FontsPalette.FONT_9_MONO.getFont());
		// The limit of 8 hex characters equals 4 bytes, which matches the 4-byte salt
		// PasswordModifyListener generates and the exact length the OK rule requires.
		saltText.setTextLimit(8);
		// The field is filled before any listener is attached, so this initial value bypasses the
		// hex check and uppercasing and does not clear the password.
		saltText.setText(firmware.getAtSetting(getSaltATCommand()).getCurrentValue());
		// The verify listener lets only hex input through and uppercases it. The modify listener
		// then clears the password in advanced mode and rechecks OK.
		saltText.addVerifyListener(new SaltVerifyListener(this));
		saltText.addModifyListener(new SaltModifyListener(this));
		
		ToolBar toolBar_1 = new ToolBar(configurationGroup, SWT.HORIZONTAL);
		GridData data23 = new GridData(SWT.FILL, SWT.FILL, false, false);
		data23.verticalIndent = 10;
		toolBar_1.setLayoutData(data23);
		
		// Copies the salt field's text to the clipboard. It is enabled only in advanced mode.
		copySaltItem = new ToolItem(toolBar_1, SWT.FLAT);
		copySaltItem.setImage(ImagesPalette.OBJ_16_CLIPBOARD.getImage());
		copySaltItem.setToolTipText("Copy to clipboard");
		copySaltItem.setEnabled(false);
		copySaltItem.addSelectionListener(new CopySaltListener(this));
		
		verifierInfoLabel = new Label(configurationGroup, SWT.NONE);
		// SWT.TOP keeps the icon aligned with the first line of the tall verifier field.
		GridData infoLabelData5 = new GridData(SWT.FILL, SWT.TOP, false, false);
		infoLabelData5.horizontalIndent = 15;
		infoLabelData5.verticalIndent = 5; 
		verifierInfoLabel.setLayoutData(infoLabelData5);
		verifierInfoLabel.setImage(ImagesPalette.OBJ_16_INFO.getImage());
		verifierInfoLabel.setToolTipText(tooltipVerifier);
		verifierInfoLabel.setCursor(UIComponentsPlugin.getDefault().getHandCursor());
		verifierInfoLabel.setEnabled(false);
		
		verifierLabel = new Label(configurationGroup, SWT.NONE);
		GridData data16 = new GridData(SWT.FILL, SWT.TOP, false, false);
		data16.verticalIndent = 5;
		verifierLabel.setLayoutData(data16);
		verifierLabel.setText("Verifier: ");
		verifierLabel.setEnabled(false);
		
		// MULTI with WRAP shows the 256-character hex string over several lines inside the
		// 100-pixel height hint.
		verifierText = new Text(configurationGroup, SWT.BORDER | SWT.MULTI | SWT.WRAP);
		GridData data31 = new GridData(SWT.FILL, SWT.FILL, true, false);
		data31.verticalIndent = 5;
		data31.heightHint = 100;
		verifierText.setLayoutData(data31);
		verifierText.setEnabled(false);
		verifierText.setFont(FontsPalette.FONT_9_MONO.getFont());
		// 256 hex characters equal 128 bytes, which is also the length the OK rule requires and
		// the total that OkSelectionListener splits into four 64-character pieces.
		verifierText.setTextLimit(256);
		// The four parts are joined in the order 1 to 4, the same order OkSelectionListener uses
		// to cut them apart again. As with the salt, this runs before the listeners are attached.
		verifierText.setText(
				firmware.getAtSetting(getVerifier1ATCommand()).getCurrentValue() +
				firmware.getAtSetting(getVerifier2ATCommand()).getCurrentValue() +
				firmware.getAtSetting(getVerifier3ATCommand()).getCurrentValue() +
				firmware.getAtSetting(getVerifier4ATCommand()).getCurrentValue());
		// Uses the same hex-only, uppercase filtering and password-clearing behaviour as the salt
		// field.
		verifierText.addVerifyListener(new VerifierVerifyListener(this));
		verifierText.addModifyListener(new VerifierModifyListener(this));
		
		ToolBar verifierBar = new ToolBar(configurationGroup, SWT.HORIZONTAL);
		GridData data33 = new GridData(SWT.FILL, SWT.FILL, false, false);
		data33.verticalIndent = 5;
		verifierBar.setLayoutData(data33);
		
		copyVerifierItem = new ToolItem(verifierBar, SWT.FLAT);
		copyVerifierItem.setImage(ImagesPalette.OBJ_16_CLIPBOARD.getImage());
		copyVerifierItem.setToolTipText("Copy to clipboard");
		copyVerifierItem.setEnabled(false);
		copyVerifierItem.addSelectionListener(new CopyVerifierListener(this));
		
		Composite warningComposite = new Composite(configurationGroup, SWT.NONE);
		// The warning block spans the whole row, with its own two columns for the icon and the
		// wrapping text.
		GridData data34 = new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1);
		data34.verticalIndent = 5;
		warningComposite.setLayoutData(data34);
		warningComposite.setLayout(new GridLayout(2, false));
		
		warningIconLabel = new Label(warningComposite, SWT.NONE);
		GridData data35 = new GridData(SWT.FILL, SWT.CENTER, false, false);
		warningIconLabel.setLayoutData(data35);
		warningIconLabel.setImage(ImagesPalette.OBJ_16_WARNING.getImage());
		// The warning starts disabled and is enabled, to look active, only in advanced mode.
		warningIconLabel.setEnabled(false);
		
		warningLabel = new Label(warningComposite, SWT.WRAP);
		GridData data36 = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data36.horizontalIndent = 5;
		warningLabel.setLayoutData(data36);
		warningLabel.setText(textWarning);
		warningLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		warningLabel.setEnabled(false);
		
		// Returns the content composite. The banner and separator were added directly to parent
		// and are still shown.
		return mainComposite;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The layout of the button bar is changed in place to give it more vertical margin.
		GridLayout parentLayout = (GridLayout)parent.getLayout();
		parentLayout.marginHeight = 10;
		// The column count goes up by one because the OK button is created directly rather than
		// through createButton, which adds a column for each button it makes.
		parentLayout.numColumns++;
		
		// OK button.
		okButton = new Button(parent, SWT.PUSH);
		GridData okData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		okButton.setLayoutData(okData);
		okButton.setText(IDialogConstants.OK_LABEL);
		// The listener is custom instead of the standard okPressed, so the dialog closes only when
		// OkSelectionListener decides the write succeeded.
		okButton.addSelectionListener(new OkSelectionListener(this));
		
		// Cancel uses the standard JFace button, so pressing it closes the dialog without touching
		// the firmware settings.
		createButton(parent, IDialogConstants.CANCEL_ID, 
				IDialogConstants.CANCEL_LABEL, false);
		
		// OK starts disabled because basic mode begins with an empty password. The listeners
		// enable it once the input is valid.
		okButton.setEnabled(false);
	}
	
}
