/*
 * Asks the user whether to take a usage survey, and records the answer in the notification flags
 * inherited from AbstractNotificationDialog. The checkbox and the Yes/No buttons set
 * doNotShowAgain and showInNextVersion. Yes and No also close the dialog, and Yes then runs the
 * survey command. The caller reads the outcome afterwards through shouldShowAgain and
 * shouldShowInNextXCTUVersion.
 */
package com.pelviza.xctung.dialogs;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class OpenSurveyDialog extends AbstractNotificationDialog {
	
	/**
	 * Constructor. Instantiates a new {@code OpenSurveyDialog} with the parent shell.
	 * 
	 * @param parent The parent shell of the dialog.
	 */
	public OpenSurveyDialog(Shell parent) {
		super(parent, " XCTU usage survey");
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// Main composite.
		Composite composite = new Composite(parent, SWT.NONE);
		// Two equal-width columns make Yes and No the same size, while the message and checkbox
		// span both columns.
		composite.setLayout(new GridLayout(2, true));
		GridData compData = new GridData(SWT.FILL, SWT.FILL, true, true);
		compData.verticalIndent = 5;
		composite.setLayoutData(compData);

		// Message label.
		CLabel message = new CLabel(composite, SWT.WRAP);
		message.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 2, 1));
		message.setFont(FontsPalette.FONT_STANDARD.getFont());
		message.setText("We are always listening for feedback and new ideas to\n"
				+ "improve XCTU. For that reason, we have prepared an\n" 
				+ "anonymous survey to understand the way you use XCTU\n"
				+ "that won't take you more than 2 minutes to complete.\n"
				+ "\n" 
				+ "Would you like to take the survey now?");

		Button noShowAgainButton = new Button(composite, SWT.CHECK);
		GridData showAgainData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		showAgainData.horizontalIndent = 2;
		showAgainData.verticalIndent = 2;
		noShowAgainButton.setLayoutData(showAgainData);
		noShowAgainButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		noShowAgainButton.setText(" Do not ask me again");
		noShowAgainButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Tracks the checkbox state directly. A Yes click overrides it.
				doNotShowAgain = noShowAgainButton.getSelection();
			}
		});

		Button yesButton = new Button(composite, SWT.NONE);
		GridData yesData = new GridData(SWT.FILL, SWT.FILL, true, false);
		yesData.verticalIndent = 2;
		yesButton.setLayoutData(yesData);
		yesButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		yesButton.setText("Yes");
		yesButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Yes suppresses the prompt both now and for the next version, whatever the
				// checkbox says.
				doNotShowAgain = true;
				showInNextVersion = false;
				// The dialog closes before the survey command runs, so the survey opens without
				// this dialog still on screen.
				close();
				// Open Usage survey wizard dialog.
				XctungPlugin.executeCommand("com.pelviza.xctung.commands.usageSurvey");
			}
		});

		Button noButton = new Button(composite, SWT.NONE);
		GridData noData = new GridData(SWT.FILL, SWT.FILL, true, false);
		noData.verticalIndent = 2;
		noButton.setLayoutData(noData);
		noButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		noButton.setText("No");
		noButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Only when the checkbox is selected.
				if (doNotShowAgain) {
					// With "Do not ask me again" ticked, No still asks for the prompt in the next
					// version. Unticked, both flags keep their current values, so shouldShowAgain
					// returns true.
					showInNextVersion = true;
				}
				close();
			}
		});

		return composite;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.dialogs.AbstractNotificationDialog#shouldShowAgain()
	 */
	@Override
	public boolean shouldShowAgain() {
		// Returns the inverse of doNotShowAgain, so either the checkbox or Yes stops the prompt
		// from showing again.
		if (doNotShowAgain)
			return false;
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.dialogs.AbstractNotificationDialog#shouldShowInNextXCTUVersion()
	 */
	@Override
	public boolean shouldShowInNextXCTUVersion() {
		return showInNextVersion;
	}
}
