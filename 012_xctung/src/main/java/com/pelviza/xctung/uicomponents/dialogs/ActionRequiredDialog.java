/*
 * Shows a modal JFace dialog that asks the user to do a physical step on the radio hardware,
 * chosen by an action code given at construction. JFace calls configureShell first, which sizes
 * and titles the shell by that code. It then calls createDialogArea, which picks the message text
 * and illustration, and createButtonsForButtonBar, which decides whether OK, Cancel or both are
 * offered. Since all three read the same stored code, it must be one of the ACTION_ constants for
 * the text, size and buttons to agree.
 */
package com.pelviza.xctung.uicomponents.dialogs;

import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog implementation to notify some action is required by the user.
 * 
 */
public class ActionRequiredDialog extends Dialog {

	// Constants.
	private static final String DIALOG_TITLE = "Action required";
	
	/**
	 * Each message belongs to one action code: TEXT_RESET to ACTION_RESET_DEVICE,
	 * TEXT_RESET_ONLY_CANCEL to ACTION_RESET_DEVICE_ONLY_CANCEL, and so on by name.
	 */
	private static final String TEXT_RESET = "Reset your radio module and click OK to continue";
	private static final String TEXT_RESET_ONLY_CANCEL = "Reset your radio module. If the dialog is not closed within 10 seconds, click cancel.";
	private static final String TEXT_PUT_JUMPER = "Make sure remote device is in transparent mode and loopback jumper is closed or the serial loopback adapter is connected. Click OK to continue.";
	private static final String TEXT_PUT_JUMPER_AT = "Make sure remote device is in transparent mode, it has the destination address configured with the local one and loopback jumper or the serial loopback adapter is connected . Click OK to continue.";
	private static final String TEXT_REMOVE_JUMPER = "Do not forget to remove the loopback jumper or to disconnect the serial loopback adapter from your remote device.";
	
	/**
	 * Shell sizes in pixels: jumper actions get 400x520 because their messages are longer, reset
	 * actions get 300x500.
	 */
	private final static int DIALOG_WIDTH = 300;
	private final static int DIALOG_WIDTH_WIDE = 400;
	private final static int DIALOG_HEIGHT = 500;
	private final static int DIALOG_HEIGHT_WIDE = 520;

	/**
	 * The different actions to notify.
	 */
	public static final int ACTION_PUT_JUMPER = 0;
	/**
	 * Codes 0 to 4; every switch and the size check below compare against these exact values.
	 */
	public static final int ACTION_PUT_JUMPER_AT = 1;
	public static final int ACTION_REMOVE_JUMPER = 2;
	public static final int ACTION_RESET_DEVICE = 3;
	public static final int ACTION_RESET_DEVICE_ONLY_CANCEL = 4;

	// Variables.
	private int action;

	/**
	 * Class constructor. Creates a new instance of {@code ActionRequiredDialog}.
	 * 
	 * @param parentShell The parent shell.
	 * @param action The dialog action.
	 */
	public ActionRequiredDialog(Shell parentShell, int action) {
		super(parentShell);
		// Stored before JFace builds the shell, because configureShell and the create methods read
		// it during open().
		this.action = action;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Codes 0, 1 and 2 take the wide size; any other value, including both reset codes, takes
		// the narrow one.
		if (action == ACTION_PUT_JUMPER || action == ACTION_PUT_JUMPER_AT || action == ACTION_REMOVE_JUMPER)
			UIComponentsPlugin.centerAndResizeDialog(
					UIComponentsPlugin.getStandardDisplay().getActiveShell(),
					newShell, DIALOG_WIDTH_WIDE, DIALOG_HEIGHT_WIDE);
		else UIComponentsPlugin.centerAndResizeDialog(
				UIComponentsPlugin.getStandardDisplay().getActiveShell(),
				newShell, DIALOG_WIDTH, DIALOG_HEIGHT);
		newShell.setText(DIALOG_TITLE);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// Set parent properties.
		parent.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// INHERIT_FORCE makes every child, labels included, paint the white background instead of
		// the system default.
		parent.setBackgroundMode(SWT.INHERIT_FORCE);
		// Create the content area.
		Composite contentComposite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 8;
		gridLayout.marginHeight = 8;
		// Overrides the top part of marginHeight, so the content has 8 px on the sides and bottom
		// but none above the header image.
		gridLayout.marginTop = 0;
		contentComposite.setLayout(gridLayout);
		contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Add the header image.
		Composite topComposite = new Composite(contentComposite, SWT.NONE);
		topComposite.setLayout(new GridLayout(1, false));
		topComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		Label label = new Label(topComposite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false));
		label.setImage(ImagesPalette.ACTION_REQUIRED.getImage());
		// Add the message label.
		Label messageLabel = new Label(contentComposite, SWT.WRAP);
		// The wrapped label gets its width from the grabbed column, which in turn comes from the
		// fixed shell width set in configureShell.
		messageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false));
		messageLabel.setAlignment(SWT.CENTER);
		messageLabel.setFont(FontsPalette.FONT_11.getFont());
		// Add a separator.
		new Label(contentComposite, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, false));
		// Add the action label.
		Label actionLabel = new Label(contentComposite, SWT.NONE);
		// This label alone grabs vertical space, so the illustration sits centred in whatever
		// height is left.
		actionLabel.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, true));
		actionLabel.setAlignment(SWT.CENTER);
		// Set the message and image depending on the action type.
		switch (action) {
		case ACTION_PUT_JUMPER:
			messageLabel.setText(TEXT_PUT_JUMPER);
			actionLabel.setImage(ImagesPalette.ACTION_PUT_JUMPER.getImage());
			break;
		case ACTION_PUT_JUMPER_AT:
			messageLabel.setText(TEXT_PUT_JUMPER_AT);
			// Same illustration as ACTION_PUT_JUMPER; only the message differs, asking also for
			// the destination address setup.
			actionLabel.setImage(ImagesPalette.ACTION_PUT_JUMPER.getImage());
			break;
		case ACTION_REMOVE_JUMPER:
			messageLabel.setText(TEXT_REMOVE_JUMPER);
			actionLabel.setImage(ImagesPalette.ACTION_REMOVE_JUMPER.getImage());
			break;
		case ACTION_RESET_DEVICE:
			messageLabel.setText(TEXT_RESET);
			actionLabel.setImage(ImagesPalette.ACTION_RESET.getImage());
			break;
		// Covers ACTION_RESET_DEVICE_ONLY_CANCEL and any code not matched above, showing the reset
		// text that mentions Cancel.
		default:
			messageLabel.setText(TEXT_RESET_ONLY_CANCEL);
			actionLabel.setImage(ImagesPalette.ACTION_RESET.getImage());
			break;
		}
		// Add a bottom separator.
		new Label(contentComposite, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, false));
		// Return the content composite.
		return contentComposite;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The button bar is a separate composite from the dialog area, so it needs its own white
		// background to match.
		parent.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		parent.setBackgroundMode(SWT.INHERIT_FORCE);
		// Kept only to set fonts; JFace tracks the buttons itself by id.
		Button okButton = null;
		Button cancelButton = null;
		switch (action) {
		// Only OK, since removing the jumper is a reminder with nothing to cancel.
		case ACTION_REMOVE_JUMPER:
			okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
			okButton.setFont(FontsPalette.FONT_STANDARD.getFont());
			break;
		// Only Cancel, so the user can close the dialog only with Cancel, which gives CANCEL as
		// the return code of open().
		case ACTION_RESET_DEVICE_ONLY_CANCEL:
			cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
			cancelButton.setFont(FontsPalette.FONT_STANDARD.getFont());
			break;
		default:
			// The last argument false keeps OK from being the shell's default button.
			okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
			okButton.setFont(FontsPalette.FONT_STANDARD.getFont());
			// ACTION_PUT_JUMPER, ACTION_PUT_JUMPER_AT, ACTION_RESET_DEVICE and any other code get
			// both buttons.
			cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
			cancelButton.setFont(FontsPalette.FONT_STANDARD.getFont());
			break;
		}
	}
}
