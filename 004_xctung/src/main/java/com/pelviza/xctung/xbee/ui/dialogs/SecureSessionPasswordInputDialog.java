/*
 * Shows a fixed-size, non-resizable modal dialog that asks for the password of a remote XBee
 * device, named by its 64-bit address in the message line. The constructor stores the address and
 * an optional error text. createDialogArea builds a white header through createDialogHeader, then
 * a two-column form with the message, a masked password field and, when an error text was given, a
 * red error row. Pressing OK copies the field into password through saveInput before the base
 * class closes the dialog, so getPassword is meant to be read after open returns.
 */
package com.pelviza.xctung.xbee.ui.dialogs;

import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to input the password to connect remotely with a secure session enabled.
 */
public class SecureSessionPasswordInputDialog extends Dialog {

	// Constants.
	private final static int DIALOG_WIDTH = 400;
	private final static int DIALOG_HEIGHT = 260;
	/**
	 * The password field refuses input beyond 64 characters through setTextLimit.
	 */
	private final static int PASSWORD_MAX_LENGTH = 64;

	private final static String DIALOG_TITLE = "Secure session password";

	private final static String TEXT_INFO = "Communication with the remote XBee device is encrypted and requires the local device to authenticate before performing configuration changes.";
	private final static String TEXT_MESSAGE = "Enter the password to log in with device '%s'.";
	private final static String TEXT_PASSWORD = "Password: ";

	// Variables.
	private String errorMessage;
	/**
	 * Set only in saveInput, which runs only from okPressed; it stays null if the dialog is
	 * cancelled or closed any other way.
	 */
	private String password;

	/**
	 * Created in createDialogArea and read in saveInput, so it can only be read while the dialog's
	 * widgets exist.
	 */
	private Text passwordText;

	private XBee64BitAddress remoteAddress;

	/**
	 * Class constructor. Instantiates a new
	 * <code>SecureSessionPasswordInputDialog</code> object with the given
	 * parent shell, remote device address and error message.
	 *  
	 * @param parentShell The parent shell, or <code>null</code> to create a 
	 *                    top-level shell.
	 * @param remoteAddress The remote device address.
	 * @param errorMessage The error message to display, or <code>null</code>
	 *                     to display none.
	 */
	public SecureSessionPasswordInputDialog(Shell parentShell, XBee64BitAddress remoteAddress, String errorMessage) {
		super(parentShell);
		// Formatted into the message line by createDialogArea through its toString form.
		this.remoteAddress = remoteAddress;
		// When null, createDialogArea adds no error row; any other value adds the red row with the
		// error icon below the password field.
		this.errorMessage = errorMessage;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Hands the active shell of the standard display, not the parent passed to the
		// constructor, and the fixed 400 by 260 size to centerAndResizeDialog; isResizable
		// returning false keeps that size.
		UIComponentsPlugin.centerAndResizeDialog(XBeePluginUI.getStandardDisplay().getActiveShell(), newShell, DIALOG_WIDTH, DIALOG_HEIGHT);
		newShell.setText(DIALOG_TITLE);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		((GridLayout)parent.getLayout()).marginHeight = 0;
		((GridLayout)parent.getLayout()).marginWidth = 0;
		((GridLayout)parent.getLayout()).verticalSpacing = 0;

		// The parent's margins and spacing are zeroed just above so the header built here spans
		// the dialog edge to edge; it is created before super.createDialogArea so it sits above
		// the standard, margined content area.
		createDialogHeader(parent);

		// The base class supplies a composite with the usual dialog margins; the form goes into a
		// child of it, and this box is what the method returns.
		Composite areaBox = (Composite)super.createDialogArea(parent);

		Composite area = new Composite(areaBox, SWT.NONE);
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Two columns: the message and error rows span both, while the password label and field
		// share one row.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		area.setLayout(layout);

		// Text.
		Label messageText = new Label(area, SWT.NONE);
		// The address text fills the single %s slot of TEXT_MESSAGE.
		messageText.setText(String.format(TEXT_MESSAGE, remoteAddress.toString()));
		messageText.setFont(FontsPalette.FONT_STANDARD.getFont());
		GridData messageLabelGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		messageLabelGD.horizontalSpan = 2;
		messageText.setLayoutData(messageLabelGD);
		// Password.
		Label passwordLabel = new Label(area, SWT.NONE);
		passwordLabel.setText(TEXT_PASSWORD);
		passwordLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		GridData passwordLabelGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		passwordLabelGD.verticalIndent = 2;
		passwordLabelGD.horizontalIndent = 15;
		passwordLabel.setLayoutData(passwordLabelGD);
		passwordText = new Text(area, SWT.BORDER | SWT.PASSWORD);
		passwordText.setFont(FontsPalette.FONT_STANDARD.getFont());
		GridData passwordGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
		passwordText.setTextLimit(PASSWORD_MAX_LENGTH);
		passwordGD.verticalIndent = 2;
		passwordText.setLayoutData(passwordGD);
		// Error message.
		if (errorMessage != null) {
			CLabel errorLabel = new CLabel(area, SWT.NONE);
			errorLabel.setImage(ImagesPalette.OBJ_16_ERROR.getImage());
			errorLabel.setText(errorMessage);
			errorLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
			errorLabel.setForeground(ColorsPalette.COLOR_RED.getColor());
			// Spans both columns and uses the same 15-pixel indent as the password label, so the
			// error lines up under it.
			GridData errorGD = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
			errorGD.verticalIndent = 2;
			errorGD.horizontalIndent = 15;
			errorLabel.setLayoutData(errorGD);
		}

		return areaBox;
	}

	/**
	 * Creates the dialog header.
	 * 
	 * @param parent The dialog parent composite.
	 */
	private void createDialogHeader(Composite parent) {
		// Header.
		Composite headerArea = new Composite(parent, SWT.NONE);
		GridLayout headerLayout = new GridLayout(2, false);
		headerLayout.marginWidth = 0;
		headerLayout.marginHeight = 0;
		headerArea.setLayout(headerLayout);
		GridData headerAreaGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		// The header is 83 pixels tall; the info text wraps inside that height.
		headerAreaGD.heightHint = 83;
		headerArea.setLayoutData(headerAreaGD);
		headerArea.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// INHERIT_FORCE makes every child of the header, the wrapped info label and the icon
		// included, paint on the same white background.
		headerArea.setBackgroundMode(SWT.INHERIT_FORCE);

		// Header info text.
		Composite headerInfoArea = new Composite(headerArea, SWT.NONE);
		GridLayout headerInfoLayout = new GridLayout(2, false);
		headerInfoLayout.marginWidth = 12;
		headerInfoLayout.marginHeight = 8;
		headerInfoArea.setLayout(headerInfoLayout);
		headerInfoArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label infoLabel = new Label(headerInfoArea, SWT.WRAP);
		infoLabel.setText(TEXT_INFO);
		infoLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		infoLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Header icon.
		Label headerIconLabel = new Label(headerArea, SWT.NONE);
		// The icon takes the second column of the header grid, to the right of the info area,
		// which grabs the remaining width.
		headerIconLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
		headerIconLabel.setImage(ImagesPalette.IMAGE_SECURE_SESSION.getImage());

		// The separator is added to the parent, not the header, so it lies between the header and
		// the form area that createDialogArea builds after this method returns.
		Label headerTextLabel = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		headerTextLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#isResizable()
	 */
	protected boolean isResizable() {
		return false;
	}

	/**
	 * Saves the input and closes the dialog.
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	protected void okPressed() {
		// The field must be read before super.okPressed, which closes the dialog and disposes its
		// widgets; after that passwordText can no longer be read.
		saveInput();
		super.okPressed();
	}

	/**
	 * Returns the entered password. Might be null.
	 * 
	 * @return The entered password.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Saves the introduced dialog input.
	 */
	private void saveInput() {
		password = passwordText.getText();
	}
}
