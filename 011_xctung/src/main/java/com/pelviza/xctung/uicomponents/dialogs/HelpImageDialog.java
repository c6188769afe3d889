/*
 * Shows a fixed-size help dialog with an explanatory text above a picture, selected by the integer
 * image code given to the constructor. The shell is centred and sized to 420 by 560 pixels in
 * configureShell, before any content exists. The wrapped text and the 400 by 410 picture area
 * therefore have to fit inside that box rather than setting its size. Every image code, including
 * unknown ones, builds the product family text and picture, and the button bar holds a single OK
 * button.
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
 * Help Image Dialog
 */
public class HelpImageDialog extends Dialog {

	/**
	 * The only image code. createDialogArea handles any other value the same way.
	 */
	public static final int IMAGE_PRODUCT_FAMILY = 0;

	private static final String DIALOG_TITLE = "Help Dialog";
	
	private static final String TEXT_PRODUCT_FAMILY = "You can find the product family of your device labeled on the back. Please, note that not all the device labels may match with the one displayed below.";
	
	/**
	 * The fixed shell size applied in configureShell. Unlike ActionRequiredDialog, the size is
	 * never computed from the content.
	 */
	private static final int DIALOG_WIDTH = 420;
	private static final int DIALOG_HEIGHT = 560;
	
	// Variables.
	private int image;

	/**
	 * Creates a new {@code HelpImageDialog} with the given parent shell
	 * and the help image code.
	 * 
	 * @param shell The parent shell.
	 * @param image The help image code:
	 * 				<ul>
	 * 				<li>{@code HelpImageDialog.IMAGE_PRODUCT_FAMILY}.</li>
	 * 				</ul>
	 */
	public HelpImageDialog(Shell shell, int image) {
		super(shell);
		// Stored for createDialogArea, which JFace calls while the dialog opens.
		this.image = image;
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// Sizing happens here, before the content is created, so the shell keeps this fixed size
		// whatever its controls measure.
		UIComponentsPlugin.centerAndResizeDialog(UIComponentsPlugin.getStandardDisplay().getActiveShell(),
				shell, DIALOG_WIDTH, DIALOG_HEIGHT);
		shell.setText(DIALOG_TITLE);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// Forces the white background onto every child control, matching the white button bar.
		parent.setBackgroundMode(SWT.INHERIT_FORCE);
		
		Composite dialogAreaComposite = new Composite(parent, SWT.NONE);
		GridLayout dialogAreaLayout = new GridLayout(1, false);
		dialogAreaLayout.marginWidth = 8;
		dialogAreaLayout.marginHeight = 8;
		dialogAreaLayout.marginTop = 0;
		dialogAreaComposite.setLayout(dialogAreaLayout);
		dialogAreaComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Select the controls depending on the required image.
		switch (image) {
		case IMAGE_PRODUCT_FAMILY:
		// The default label shares the product family branch, so an unknown code never leaves the
		// dialog area empty.
		default:
			createProductFamilyControls(dialogAreaComposite);
			break;
		}
		
		return dialogAreaComposite;
	}
	
	/**
	 * Creates the product family help image controls.
	 * 
	 * @param parent Parent Composite.
	 */
	private void createProductFamilyControls(Composite parent) {
		
		// SWT.WRAP breaks the text into lines within the width that the fixed shell size leaves
		// for it.
		Label textLabel = new Label(parent, SWT.WRAP);
		GridData textGridData = new GridData(SWT.CENTER, SWT.FILL, true, false);
		textLabel.setAlignment(SWT.LEFT);
		textLabel.setLayoutData(textGridData);
		textLabel.setText(TEXT_PRODUCT_FAMILY);
		textLabel.setFont(FontsPalette.FONT_10.getFont());
		
		Composite innerImageComposite = new Composite(parent, SWT.NONE);
		GridLayout innerImageCompositeLayout = new GridLayout(1, false);
		// One-pixel margins leave a thin white border of the composite around the picture.
		innerImageCompositeLayout.marginWidth = 1;
		innerImageCompositeLayout.marginHeight = 1;
		innerImageComposite.setLayout(innerImageCompositeLayout);
		GridData innerImageGridData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
		// Reserves a 400 by 410 area for the picture, centred in the space left under the text.
		innerImageGridData.widthHint = 400;
		innerImageGridData.heightHint = 410;
		innerImageComposite.setLayoutData(innerImageGridData);
		innerImageComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		
		Label actionImageLabel = new Label(innerImageComposite, SWT.NONE);
		actionImageLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		actionImageLabel.setImage(ImagesPalette.HELP_PRODUCT_FAMILY.getImage());
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		parent.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		parent.setBackgroundMode(SWT.INHERIT_FORCE);
		
		Button okButton = null;
		// Created with defaultButton false. As the only button, OK closes the dialog through
		// JFace's okPressed handling of OK_ID.
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		okButton.setFont(FontsPalette.FONT_STANDARD.getFont());
	}
}
