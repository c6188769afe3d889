package com.pelviza.xctung.xbee.ui.dialogs;

import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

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
 * Password input dialog. This dialog shows an input password to be selected by
 * the user. 
 * 
 */
public class PasswordInputDialog extends Dialog {
	
	// Variables
	private String title;
	private String message;
	private String error;
	
	private String password;
	
	// - UI components
	private Text txPassword;
	/**
	 * -1 means no limit. Any other value is applied with setTextLimit.
	 */
	private int maxPwdLength = -1;

	/**
	 * Class constructor. Instantiates a new {@code PasswordInputDialog} with 
	 * the given parent shell, title and message.
	 * 
	 * @param parentShell The parent shell or {@code null} to create a top-level 
	 * 		  shell.
	 * @param dialogTitle The dialog's title.
	 * @param dialogMessage The dialog's message.
	 */
	public PasswordInputDialog(Shell parentShell, String dialogTitle, String dialogMessage) {
		// No error row and no length limit.
		this(parentShell, dialogTitle, dialogMessage,  null, -1);
	}
	
	/**
	 * Class constructor. Instantiates a new {@code PasswordInputDialog} with 
	 * the given parent shell, title and message.
	 * 
	 * @param parentShell The parent shell or {@code null} to create a top-level 
	 * 		  shell.
	 * @param dialogTitle The dialog's title.
	 * @param dialogMessage The dialog's message.
	 * @param maxPwdLength The max password length.
	 */
	public PasswordInputDialog(Shell parentShell, String dialogTitle, String dialogMessage, int maxPwdLength) {
		this(parentShell, dialogTitle, dialogMessage, null, maxPwdLength);
	}
	
	/**
	 * Class constructor. Instantiates a new {@code PasswordInputDialog} with 
	 * the given parent shell, title, message and error.
	 * 
	 * @param parentShell The parent shell or {@code null} to create a top-level 
	 * 		  shell.
	 * @param dialogTitle The dialog's title.
	 * @param dialogMessage The dialog's message.
	 * @param errorMessage The dialog's error.
	 */
	public PasswordInputDialog(Shell parentShell, String dialogTitle, String dialogMessage, String errorMessage) {
		this(parentShell, dialogTitle, dialogMessage, errorMessage, -1);
	}
	
	/**
	 * Class constructor. Instantiates a new {@code PasswordInputDialog} with 
	 * the given parent shell, title, message, error, and max password length.
	 * 
	 * @param parentShell The parent shell or {@code null} to create a top-level 
	 * 		  shell.
	 * @param dialogTitle The dialog's title.
	 * @param dialogMessage The dialog's message.
	 * @param errorMessage The dialog's error.
	 * @param maxPwdLength The max password length.
	 */
	public PasswordInputDialog(Shell parentShell, String dialogTitle, String dialogMessage, String errorMessage,  int maxPwdLength) {
		super(parentShell);
		this.title = dialogTitle;
		this.message = dialogMessage;
		// A null error hides the error row entirely.
		this.error = errorMessage;
		this.maxPwdLength = maxPwdLength;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);

		newShell.setText(title);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		// Message.
		Composite msgPanel = new Composite(area, SWT.NONE);
		msgPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Two columns: the Password label and the field. The message, the spacers and the error
		// span both.
		msgPanel.setLayout(new GridLayout(2, false));

		Label lbMessage = new Label(msgPanel, SWT.NONE);
		lbMessage.setText(message);
		GridData gdMessage = new GridData(SWT.FILL, SWT.FILL, true, false);
		gdMessage.horizontalSpan = 2;
		lbMessage.setLayoutData(gdMessage);
		
		// Adds a 2 px spacer row between the message and the input.
		createBlankSpace(msgPanel, 2);
		
		// Input text.
		Label lbPassword = new Label(msgPanel, SWT.NONE);
		lbPassword.setText("Password: ");
		
		GridData gdPwd = new GridData(SWT.FILL, SWT.FILL, true, false);		
		// SWT.PASSWORD masks the typed characters.
		txPassword = new Text(msgPanel, SWT.BORDER | SWT.PASSWORD);
		txPassword.setLayoutData(gdPwd);
		
		if (maxPwdLength != -1)
			txPassword.setTextLimit(maxPwdLength);
		
		// An empty string still adds the row, showing only the icon.
		if (error != null) {
			createBlankSpace(msgPanel, 2);
			
			CLabel lbError = new CLabel(msgPanel, SWT.NONE);
			lbError.setImage(ImagesPalette.OBJ_16_ERROR.getImage());
			lbError.setText(error);
			lbError.setForeground(ColorsPalette.COLOR_RED.getColor());
			GridData gdError = new GridData(SWT.FILL, SWT.FILL, true, false);
			gdError.horizontalSpan = 2;
			lbError.setLayoutData(gdError);
		}

		return area;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#isResizable()
	 */
	@Override
	protected boolean isResizable() {
		// A fixed size keeps the layout as built.
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	@Override
	protected void okPressed() {
		// Read the text first. super.okPressed closes the dialog and disposes the field, after
		// which it cannot be read.
		saveInput();
		super.okPressed();
	}
	
	/**
	 * Returns the typed password.
	 * 
	 * @return The typed password.
	 */
	public String getPassword() {
		// Null unless OK was pressed. It is an empty string when OK was pressed with nothing
		// typed.
		return password;
	}
	
	/**
	 * Saves the input values. 
	 */
	private void saveInput() {
		password = txPassword.getText();
	}
	
	/**
	 * Creates an empty space with a certain height to be used as layout 
	 * separator.
	 */
	private void createBlankSpace(Composite composite, int height) {
		// To be able to add vertical offset between elements leaving blank space.
		Label lineSeparator = new Label(composite,SWT.NONE);
		// Spans every column of the composite, which must use a GridLayout or the cast fails.
		GridData separatorLData = new GridData(SWT.FILL, SWT.FILL, true, false, ((GridLayout)composite.getLayout()).numColumns, 1);
		separatorLData.heightHint = height;
		lineSeparator.setLayoutData(separatorLData);
	}
}
