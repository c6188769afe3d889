/*
 * Shows the change log page in an embedded browser, with a single close button. JFace calls
 * configureShell to size, center and title the window, then createDialogArea to build a bordered
 * container that holds the browser, then createButtonsForButtonBar to fill the button bar.
 */
package com.pelviza.xctung.dialogs;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to display the changelog of the version of XCTU.
 */
public class ChangeLogViewerDialog extends Dialog {
	
	/**
	 * Instantiates a new {@code ChangeLogViewerDialog} with the given shell as parent.
	 * 
	 * @param parentShell The parent shell for this dialog.
	 */
	public ChangeLogViewerDialog(Shell parentShell) {
		super(parentShell);
	}
	
    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
	protected void configureShell(Shell shell) {
		// The base setup runs first so that the shell is ready before it is centered on the
		// display's active shell, passing 580 and 700 as the size arguments.
		super.configureShell(shell);
		UIComponentsPlugin.centerAndResizeDialog(XctungPlugin.getStandardDisplay().getActiveShell(), shell, 580, 700);
		shell.setText("Change log");
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		((GridLayout)parent.getLayout()).marginHeight = 5;
		((GridLayout)parent.getLayout()).marginWidth = 5;
		// The container draws the border and has zero margins, so the border sits directly around
		// the browser; filling and grabbing in both directions lets it take the spare space when
		// the dialog grows.
		Composite container = new Composite(parent, SWT.BORDER);
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		container.setLayout(gl);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Browser browser = new Browser(container, SWT.NONE);
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// JavaScript is switched off before the URL is set, so scripts on the change log page
		// don't run.
		browser.setJavascriptEnabled(false);
		browser.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		browser.setUrl(XctungPlugin.getChangeLogURL());
		
		return container;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button carries CANCEL_ID with the Close label, so pressing it, or Enter since
		// it is the default button, closes the dialog through the cancel path.
		Button okButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, true);
		okButton.setFont(FontsPalette.FONT_STANDARD.getFont());
	}
}
