/*
 * Shows a progress dialog during an automatic device reset, built on ProgressMonitorDialog with a
 * white, fixed-size layout of images, a warning text and the progress widgets. createDialogArea
 * stacks a top image, the fixed warning message, a separator and a wait image, then calls
 * createProgressArea. That method recreates the inherited messageLabel, progressIndicator and
 * subTaskLabel fields inside this layout, so the base class's progress monitor reports into them.
 * The button bar gets a Cancel button only when cancelable is true, which it is not by default.
 */
package com.pelviza.xctung.xbee.ui.dialogs;

import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Progress dialog displayed while the device is being reset automatically.
 */
@SuppressWarnings("restriction")
public class SerialBreakResetDialog extends ProgressMonitorDialog {

	// Constants.
	private static final String TEXT_WAIT_FOR_RESET = "Your device is being reset automatically. Please, do not disconnect it or try to reset it manually.";

	private static final int DIALOG_WIDTH = 350;
	private static final int DIALOG_HEIGHT = 560;

	// Dialog graphical elements.
	protected Label informationLabel;

	// Variables.
	private String title;
	/**
	 * Read only in createButtonsForButtonBar while the dialog is being built, so a subclass has to
	 * set it before the button bar is created for it to matter.
	 */
	protected boolean cancelable = false;

	/**
	 * Class constructor. Instantiates a new
	 * <code>SerialBreakResetDialog</code> object with the given parent shell and 
	 * dialog title.
	 * 
	 * @param shell The parent shell.
	 * @param title The dialog title.
	 */
	public SerialBreakResetDialog(Shell shell, String title) {
		super(shell);
		// Applied as the shell text in configureShell.
		this.title = title;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Passes the fixed 350 by 560 size and the standard display's active shell, not the shell
		// given to the constructor, to centerAndResizeDialog.
		UIComponentsPlugin.centerAndResizeDialog(UIComponentsPlugin.getStandardDisplay().getActiveShell(), newShell, DIALOG_WIDTH, DIALOG_HEIGHT);		
		// super.configureShell runs first because it is where ProgressMonitorDialog creates the
		// inherited arrowCursor used here.
		newShell.setCursor(arrowCursor);
		newShell.setText(title);
		newShell.setFont(FontsPalette.FONT_STANDARD.getFont());
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.ProgressMonitorDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite root) {
		// Main container.
		root.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// INHERIT_FORCE lets every widget added below paint on the root's white background.
		root.setBackgroundMode(SWT.INHERIT_FORCE);
		root.setLayout(new GridLayout(1, false));
		root.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Composite main = new Composite(root, SWT.NONE);
		GridLayout gl_main = new GridLayout(1, false);
		gl_main.marginWidth = 8;
		gl_main.marginHeight = 8;
		gl_main.marginTop = 0;
		main.setLayout(gl_main);
		GridData gd_main = new GridData(SWT.FILL, SWT.FILL, true, true);
		main.setLayoutData(gd_main);

		// Image.
		Composite imageContainer = new Composite(main, SWT.NONE);
		imageContainer.setLayout(new GridLayout(1, false));
		imageContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		Label image = new Label(imageContainer, SWT.NONE);
		image.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false));
		image.setImage(ImagesPalette.IMAGE_RESET_IN_PROGRESS.getImage());

		// This local label holds the fixed warning text and is separate from the inherited
		// messageLabel field that createProgressArea fills for the progress monitor.
		Label messageLabel = new Label(main, SWT.WRAP);
		messageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false));
		messageLabel.setAlignment(SWT.CENTER);
		messageLabel.setText(TEXT_WAIT_FOR_RESET);
		messageLabel.setFont(FontsPalette.FONT_11.getFont());

		new Label(main, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Label wait = new Label(main, SWT.NONE);
		// The wait image is the only row that grabs extra vertical space, so any height left in
		// the 560-pixel shell goes to it.
		wait.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, true));
		wait.setAlignment(SWT.CENTER);
		wait.setImage(ImagesPalette.IMAGE_WAIT_RESET.getImage());

		// Called last so the progress widgets sit at the bottom of the stack.
		createProgressArea(main);

		return main;
	}

	/**
	 * Creates the progress area.
	 * 
	 * @param parent The progress area parent composite.
	 */
	private void createProgressArea(Composite parent) {
		Composite progressComposite = new Composite(parent, SWT.NONE);
		GridLayout gl_progressComposite = new GridLayout(2, false);
		gl_progressComposite.marginWidth = 0;
		gl_progressComposite.marginHeight = 0;
		progressComposite.setLayout(gl_progressComposite);
		progressComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Composite composite = new Composite(progressComposite, SWT.NONE);
		GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Assigns the inherited field, not a local, so base-class code that writes task names
		// through messageLabel lands in this initially empty label; getMessageLabelStyle is the
		// inherited style for it.
		messageLabel = new Label(composite, getMessageLabelStyle());
		messageLabel.setText("");
		GridData gd_messageLabel = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		messageLabel.setLayoutData(gd_messageLabel);
		messageLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Replacing the inherited progressIndicator and subTaskLabel the same way makes the
		// monitor's worked amounts and sub-task texts appear in this layout.
		progressIndicator = new ProgressIndicator(composite);
		GridData gd_progressIndicator = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		progressIndicator.setLayoutData(gd_progressIndicator);

		subTaskLabel = new Label(composite, SWT.LEFT | SWT.WRAP);
		GridData gd_subTaskLabel = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		subTaskLabel.setLayoutData(gd_subTaskLabel);
		subTaskLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Main container.
		parent.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		parent.setBackgroundMode(SWT.INHERIT_FORCE);

		Button cancelButton = null;
		// There is no super call here, so the bar gets no default buttons; with cancelable left
		// false it stays empty.
		if (cancelable)
			cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		if (cancelButton != null)
			cancelButton.setFont(FontsPalette.FONT_STANDARD.getFont());
	}
}
