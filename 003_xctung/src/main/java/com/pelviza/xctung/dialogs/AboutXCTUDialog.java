package com.pelviza.xctung.dialogs;

import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.dialogs.AboutDialog;

/**
 * Custom {@link AboutDialog} to force the validation button style.
 */
public class AboutXCTUDialog extends AboutDialog {

	/**
	 * Instantiates a new {@code AboutXCTUDialog} with the given shell as parent.
	 * 
	 * @param parentShell The parent shell for this dialog.
	 */
	public AboutXCTUDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		GridData composite_gd = new GridData(GridData.FILL_HORIZONTAL);
		parent.setLayoutData(composite_gd);
		// An empty label filling the row width pushes the OK button to the right edge.
		Label composite = new Label(parent, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayoutData(gd);
		
		// The spacer label needs its own extra column, and unequal column widths let the spacer
		// alone take the spare space.
		GridLayout layout = (GridLayout)parent.getLayout();
		layout.numColumns++;
		layout.makeColumnsEqualWidth = false;
		
		Button okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		okButton.setFocus();
		okButton.setFont(FontsPalette.FONT_STANDARD.getFont());
	}
}
