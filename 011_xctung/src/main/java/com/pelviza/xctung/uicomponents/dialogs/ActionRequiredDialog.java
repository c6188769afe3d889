/*
 * Shows a prompt asking the user to do a physical step on the radio hardware, such as fitting or
 * removing a loopback jumper, resetting the module or preparing a USB modem update, chosen by the
 * integer action code given to the constructor. JFace builds the dialog area first, where the code
 * picks the message and the picture, and then the button bar, where it picks the buttons. The
 * button bar step also sizes and centres the shell once all content exists. Codes outside the
 * listed constants fall back to the cancel-only reset message but still get OK and Cancel buttons.
 * Only ACTION_MODEM_UPDATE_USB adds a check box, whose state callers read back through
 * doNotShowAgain after the dialog closes.
 */
package com.pelviza.xctung.uicomponents.dialogs;

import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.awt.Desktop;
import java.net.URI;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Action Required Dialog
 */
public class ActionRequiredDialog extends Dialog {

	// Constants.
	public static final int ACTION_PUT_JUMPER = 0;
	/**
	 * Action codes passed to the constructor. Both switches and centerAndResize compare against
	 * them, so a new code needs a case in each place or it falls into the default branches.
	 */
	public static final int ACTION_PUT_JUMPER_AT = 1;
	public static final int ACTION_REMOVE_JUMPER = 2;
	public static final int ACTION_RESET_DEVICE = 3;
	public static final int ACTION_RESET_DEVICE_ONLY_CANCEL = 4;
	public static final int ACTION_MODEM_UPDATE_USB = 5;
	public static final int ACTION_MODEM_UPDATE_USB_WITH_INTRO = 6;

	private static final String DIALOG_TITLE = "Action required";
	
	private static final String TEXT_RESET = "Reset your radio module and click OK to continue";
	/**
	 * Shown both for the cancel-only reset code and for any unknown code, because the default
	 * label in createDialogArea shares that branch.
	 */
	private static final String TEXT_RESET_ONLY_CANCEL = "Reset your radio module. If the dialog is not closed within 10 seconds, click cancel.";
	private static final String TEXT_PUT_JUMPER = "Make sure remote device is in transparent mode and loopback jumper is closed or the serial loopback adapter is connected. Click OK to continue.";
	private static final String TEXT_PUT_JUMPER_AT = "Make sure remote device is in transparent mode, it has the destination address configured with the local one and loopback jumper or the serial loopback adapter is connected . Click OK to continue.";
	private static final String TEXT_REMOVE_JUMPER = "Do not forget to remove the loopback jumper or to disconnect the serial loopback adapter from your remote device.";
	/**
	 * The <a> tags mark the part of the text that an SWT Link renders as a clickable hyperlink.
	 * These two strings are only ever given to a Link, never to a plain Label, which would show
	 * the tags literally.
	 */
	private static final String TEXT_MODEM_UPDATE_USB = "For the modem update over USB, ensure the following:\n\n1) The USB drivers are installed before continuing with the update process. If they are not installed, the process may fail and cause corrupted modem firmware. You can download them from the <a>XCTU User Guide</a>.\n\n" +
			"2) You are using either a Digi XBIB-CU-TH development board or your own hardware that makes a USB port available to a PC. For XBIB-CU-TH boards, make sure the USB micro-B cable is connected to the USB Direct Connect port and the switches are set to OFF (the position closest to the port).\n";
	private static final String TEXT_MODEM_UPDATE_USB_WITH_INTRO = "The XBee firmware update operation requires also to update the cellular modem firmware. For the modem update over USB, ensure the following:\n\n1) The USB drivers are installed before continuing with the update process. If they are not installed, the process may fail and cause corrupted modem firmware. You can download them from the <a>XCTU User Guide</a>.\n\n" +
			"2) You are using either a Digi XBIB-CU-TH development board or your own hardware that makes a USB port available to a PC. For XBIB-CU-TH boards, make sure the USB micro-B cable is connected to the USB Direct Connect port and the switches are set to OFF (the position closest to the port).\n";
	
	private static final String TEXT_DO_NOT_SHOW_AGAIN = "Do not show again";
	
	/**
	 * Opened in the system browser when the hyperlink in either USB update message is clicked.
	 */
	private static final String USB_DRIVERS_DOC = "https://docs.vendor.example/documentation/t_install_usb_drivers_cell_modems.htm";
	
	/**
	 * Width hints handed to computeSize in centerAndResize. The wide value applies to the jumper
	 * and USB update codes; the narrow one applies to the reset codes and to any unknown code.
	 */
	private static final int DIALOG_WIDTH = 310;
	private static final int DIALOG_WIDTH_WIDE = 400;
	
	// Variables.
	private int action;
	
	/**
	 * Set only by the check box listener, and that check box is created only for
	 * ACTION_MODEM_UPDATE_USB, so for every other code this stays false.
	 */
	private boolean doNotShowAgain = false;

	/**
	 * Creates a new {@code ActionRequiredDialog} with the given parent shell
	 * and the action required code.
	 * 
	 * @param shell The parent shell.
	 * @param action The action required code:
	 * 				 <ul>
	 * 				 <li>{@code ActionRequiredDialog.ACTION_PUT_JUMPER}.</li>
	 * 				 <li>{@code ActionRequiredDialog.ACTION_REMOVE_JUMPER}.</li>
	 * 				 <li>{@code ActionRequiredDialog.ACTION_RESET_DEVICE}.</li>
	 * 				 <li>{@code ActionRequiredDialog.ACTION_RESET_DEVICE_ONLY_CANCEL}.</li>
	 * 				 <li>{@code ActionRequiredDialog.ACTION_MODEM_UPDATE_USB}.</li>
	 * 				 </ul>
	 */
	public ActionRequiredDialog(Shell shell, int action) {
		super(shell);
		// The code is only stored here. It is read later, when JFace calls createDialogArea and
		// createButtonsForButtonBar while opening the dialog.
		this.action = action;
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(DIALOG_TITLE);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// INHERIT_FORCE makes every child control take the white background, including controls
		// that would otherwise paint their own.
		parent.setBackgroundMode(SWT.INHERIT_FORCE);
		
		Composite dialogAreaComposite = new Composite(parent, SWT.NONE);
		GridLayout dialogAreaLayout = new GridLayout(1, false);
		dialogAreaLayout.marginWidth = 8;
		dialogAreaLayout.marginHeight = 8;
		// GridLayout adds marginTop to marginHeight, so with zero here the top inset is the
		// 8-pixel marginHeight alone, the same as the bottom.
		dialogAreaLayout.marginTop = 0;
		dialogAreaComposite.setLayout(dialogAreaLayout);
		dialogAreaComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Composite imageComposite = new Composite(dialogAreaComposite, SWT.NONE);
		imageComposite.setLayout(new GridLayout(1, false));
		imageComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		Label imageLabel = new Label(imageComposite, SWT.NONE);
		imageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false));
		imageLabel.setImage(ImagesPalette.ACTION_REQUIRED.getImage());
		
		Composite labelComposite = new Composite(dialogAreaComposite, SWT.NONE);
		labelComposite.setLayout(new GridLayout(1, false));
		labelComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Created before the switch, so the reset and jumper cases only need to set its text. The
		// USB cases dispose it and put a Link in its place.
		Label messageLabel = new Label(labelComposite, SWT.WRAP);
		messageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false));
		// SWT.WRAP only breaks the message over several lines because centerAndResize later
		// measures the shell with a fixed width hint.
		messageLabel.setAlignment(SWT.CENTER);
		messageLabel.setFont(FontsPalette.FONT_11.getFont());
		
		Label separator = new Label(dialogAreaComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// Holds the action picture between the two separators. Because it grabs vertical space, it
		// absorbs any extra height the shell has.
		Label actionImageLabel = new Label(dialogAreaComposite, SWT.NONE);
		actionImageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, true));
		actionImageLabel.setAlignment(SWT.CENTER);
		
		// Select the image and text depending on the action required.
		switch (action) {
		case ACTION_RESET_DEVICE:
			messageLabel.setText(TEXT_RESET);
			actionImageLabel.setImage(ImagesPalette.ACTION_RESET.getImage());
			break;
		// The default label shares this branch, so an unknown action code shows the cancel-only
		// reset message and the reset picture.
		case ACTION_RESET_DEVICE_ONLY_CANCEL:
		default:
			messageLabel.setText(TEXT_RESET_ONLY_CANCEL);
			actionImageLabel.setImage(ImagesPalette.ACTION_RESET.getImage());
			break;
		case ACTION_PUT_JUMPER:
			messageLabel.setText(TEXT_PUT_JUMPER);
			actionImageLabel.setImage(ImagesPalette.ACTION_PUT_JUMPER.getImage());
			break;
		case ACTION_PUT_JUMPER_AT:
			messageLabel.setText(TEXT_PUT_JUMPER_AT);
			actionImageLabel.setImage(ImagesPalette.ACTION_PUT_JUMPER.getImage());
			break;
		case ACTION_REMOVE_JUMPER:
			messageLabel.setText(TEXT_REMOVE_JUMPER);
			actionImageLabel.setImage(ImagesPalette.ACTION_REMOVE_JUMPER.getImage());
			break;
		case ACTION_MODEM_UPDATE_USB:
		case ACTION_MODEM_UPDATE_USB_WITH_INTRO:
			// A Label cannot show hyperlinks, so it is disposed and a Link is created in the same
			// composite. Since the label was that composite's only child, the Link takes its place
			// in the layout.
			messageLabel.dispose();
			Link messageLink = new Link(labelComposite, SWT.NONE);
			messageLink.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, true));
			// ACTION_MODEM_UPDATE_USB gets the plain text, and ACTION_MODEM_UPDATE_USB_WITH_INTRO
			// gets the version with the extra opening sentence.
			messageLink.setText(action == ACTION_MODEM_UPDATE_USB ? TEXT_MODEM_UPDATE_USB : TEXT_MODEM_UPDATE_USB_WITH_INTRO);
			messageLink.setFont(FontsPalette.FONT_10.getFont());
			messageLink.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Where AWT Desktop is not supported, clicking the link does nothing.
					if (Desktop.isDesktopSupported()) {
						try {
							Desktop.getDesktop().browse(new URI(USB_DRIVERS_DOC));
						} catch (Exception exc) {
							// Ignore errors opening the document.
						}
					}
				}
			});
			actionImageLabel.setImage(ImagesPalette.ACTION_MODEM_UPDATE_USB.getImage());
			break;
		}
		
		// Closes the content with a second rule, so the action picture sits between two separators
		// above the button bar.
		Label separator2 = new Label(dialogAreaComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// The returned composite becomes the dialog area that JFace lays out above the button bar.
		return dialogAreaComposite;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		parent.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		parent.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// This must run before the buttons are created. The check box and the spacer label then
		// take the leftmost columns of the bar, and each createButton call adds one more column
		// for OK or Cancel to their right.
		if (action == ACTION_MODEM_UPDATE_USB)
			addDoNotShowButton(parent);
		
		Button okButton = null;
		Button cancelButton = null;
		
		// Select the buttons depending on the action required.
		switch (action) {
		// Only a Cancel button is created, and it is the default button, so pressing Enter
		// cancels.
		case ACTION_RESET_DEVICE_ONLY_CANCEL:
			cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
			cancelButton.setFont(FontsPalette.FONT_STANDARD.getFont());
			break;
		case ACTION_REMOVE_JUMPER:
		case ACTION_MODEM_UPDATE_USB:
			okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
			okButton.setFont(FontsPalette.FONT_STANDARD.getFont());
			// For these two codes the second button returns CANCEL_ID but is labelled Abort.
			cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.ABORT_LABEL, false);
			cancelButton.setFont(FontsPalette.FONT_STANDARD.getFont());	
			break;
		case ACTION_RESET_DEVICE:
		case ACTION_MODEM_UPDATE_USB_WITH_INTRO:
		case ACTION_PUT_JUMPER:
		case ACTION_PUT_JUMPER_AT:
		// Unknown codes land here and get both OK and Cancel, even though createDialogArea shows
		// them the cancel-only reset text.
		default:
			okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
			okButton.setFont(FontsPalette.FONT_STANDARD.getFont());
			cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
			cancelButton.setFont(FontsPalette.FONT_STANDARD.getFont());
			break;
		}
		
		// Called last because the shell size is computed from the finished content. Run any
		// earlier, it would measure a dialog without its buttons.
		centerAndResize();
	}
	
	/**
	 * Centers the Action Required Dialog and resizes it again, as its size depends on its content.
	 */
	private void centerAndResize() {
		int dialogWidth = DIALOG_WIDTH_WIDE;
		// Example: ACTION_RESET_DEVICE matches none of the five excluded codes, so the hint drops
		// to 310; ACTION_PUT_JUMPER is excluded and keeps 400.
		if (action != ACTION_PUT_JUMPER
				&& action != ACTION_PUT_JUMPER_AT
				&& action != ACTION_REMOVE_JUMPER
				&& action != ACTION_MODEM_UPDATE_USB
				&& action != ACTION_MODEM_UPDATE_USB_WITH_INTRO)
			dialogWidth = DIALOG_WIDTH;
		// The width is fixed while the height is left as SWT.DEFAULT, so the wrapped message
		// decides how tall the shell becomes.
		Point initialSize = getShell().computeSize(dialogWidth, SWT.DEFAULT);
		// Center the dialog and resize it with the computed size.
		UIComponentsPlugin.centerAndResizeDialog(UIComponentsPlugin.getStandardDisplay().getActiveShell(),
				getShell(), initialSize.x, initialSize.y);
	}
	
	/**
	 * Add the Do not show again button to the button bar.
	 */
	private void addDoNotShowButton(Composite parent) {
		// Makes the bar span the full dialog width, so the spacer label added below can push the
		// buttons towards the right edge.
		parent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridLayout) parent.getLayout()).numColumns++;
		
		// The listener copies the check state into doNotShowAgain on every toggle, so the field
		// holds the last state shown when the dialog closes.
		Button doNotShowAgainButton = new Button(parent, SWT.CHECK);
		doNotShowAgainButton.setText(TEXT_DO_NOT_SHOW_AGAIN);
		doNotShowAgainButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		doNotShowAgainButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Update the doNotShowAgain variable.
				doNotShowAgain = doNotShowAgainButton.getSelection();
			}
		});

		// This empty label grabs the spare width between the check box and the buttons. Each new
		// child needs its own column, hence the two numColumns increments. Turning off equal
		// column widths keeps the buttons from being stretched to the spacer's width.
		Label doNotShowLabel = new Label(parent, SWT.NONE);
		doNotShowLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		((GridLayout) parent.getLayout()).numColumns++;
		((GridLayout) parent.getLayout()).makeColumnsEqualWidth = false;
	}
	
	/**
	 * Returns whether the information dialog should be shown again or not.
	 * 
	 * @return {@code true} if the information dialog should not be shown again, {@code false} otherwise.
	 */
	public boolean doNotShowAgain() {
		// Meaningful only after the dialog was shown with ACTION_MODEM_UPDATE_USB. For any other
		// code it returns false.
		return doNotShowAgain;
	}
}
