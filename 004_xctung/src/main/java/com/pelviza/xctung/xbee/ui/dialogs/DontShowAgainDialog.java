package com.pelviza.xctung.xbee.ui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * This dialog allows to show a modal message dialog with the possibility to
 * select or unselect the checkbox widget that displays a message like "Do not 
 * show again".
 * 
 * The default behavior of this dialog does not differ from the one of
 *  {@code MessageDialog}, but it allows the user to discover whether or not the
 * checkbox has been selected after an execution of the class.
 *  
 * Note that the static {@code MessageDialog} open methods will not return
 * this information.
 */
public class DontShowAgainDialog extends MessageDialog {

	/**
	 * Also used when the caller passes a null or empty checkbox text.
	 */
	private static final String DEFAULT_DONT_SHOW_TEXT = "Do not show again";

	// Variables.
	private Button dontShowAgainButton;

	/**
	 * Updated only from selection events, so it still holds the answer after the dialog closes and
	 * the checkbox is disposed.
	 */
	private boolean isChecked = false;
	
	private String dontShowText;

	/**
	 * This constructor allows to create a new {@code DontShowAgainDialog} that
	 * will display a box with a "Do not show again" text.
	 * 
	 * @param parentShell The parent shell, or {@code null} to create a 
	 * 		  top-level shell.
	 * @param dialogTitle The dialog's title, or {@code null} if it has none.
	 * @param dialogTitleImage The dialog's title image, or {@code null} if it
	 * 		  has none.
	 * @param dialogMessage The message.
	 * @param dialogImageType One of the following values:
	 *      <ul>
	 *      <li>{@code MessageDialog#ERROR} for an error image.</li>
	 *      <li>{@code MessageDialog#INFORMATION} for an information image.</li>
	 *      <li>{@code MessageDialog#QUESTION } for a question image.</li>
	 *      <li>{@code MessageDialog#WARNING} for a warning image.</li>
	 *      <li>{@code MessageDialog#NONE} for a {@code null} image.</li>
	 *      </ul>
	 * @param dialogButtonLabels An array of labels for the button in the button
	 * 		  bar.
	 * @param defaultIndex The index in the button label array of the default
	 * 		  button.
	 */
	public DontShowAgainDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage, String dialogMessage, int dialogImageType, String[] dialogButtonLabels, int defaultIndex) {
		this(parentShell, dialogTitle, dialogTitleImage, dialogMessage, DEFAULT_DONT_SHOW_TEXT, dialogImageType, dialogButtonLabels, defaultIndex);
	}
	
	/**
	 * This constructor allows to create a new {@code DontShowAgainDialog} that
	 * will display a checkbox with the "dontShowText" text.
	 * 
	 * @param parentShell The parent shell, or {@code null} to create a 
	 * 		  top-level shell.
	 * @param dialogTitle The dialog's title, or {@code null} if it has none.
	 * @param dialogTitleImage The dialog's title image, or {@code null} if it
	 * 		  has none.
	 * @param dialogMessage The message.
	 * @param dontShowText The message to be displayed in the "do not show" 
	 * 		  checkbox or {@code null} to display the default
	 * 		  "Do not show again" text.
	 * @param dialogImageType One of the following values:
	 *      <ul>
	 *      <li>{@code MessageDialog#ERROR} for an error image.</li>
	 *      <li>{@code MessageDialog#INFORMATION} for an information image.</li>
	 *      <li>{@code MessageDialog#QUESTION } for a question image.</li>
	 *      <li>{@code MessageDialog#WARNING} for a warning image.</li>
	 *      <li>{@code MessageDialog#NONE} for a {@code null} image.</li>
	 *      </ul>
	 * @param dialogButtonLabels An array of labels for the button in the button
	 * 		  bar.
	 * @param defaultIndex The index in the button label array of the default
	 * 		  button.
	 */
	public DontShowAgainDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage, String dialogMessage, String dontShowText, int dialogImageType, String[] dialogButtonLabels, int defaultIndex) {
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels, defaultIndex);
		// Null or empty text falls back to the default, so the checkbox is never unlabelled.
		if (dontShowText == null || dontShowText.isEmpty())
			this.dontShowText = DEFAULT_DONT_SHOW_TEXT;
		else
			this.dontShowText = dontShowText;
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		// MessageDialog places this custom area below the message and above the button bar.
		dontShowAgainButton = new Button(parent, SWT.CHECK);
		GridData buttonData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		// A 20 px vertical indent separates the checkbox from the message text, and 5 px moves it
		// slightly inward.
		buttonData.verticalIndent = 20;
		buttonData.horizontalIndent = 5;
		dontShowAgainButton.setLayoutData(buttonData);
		dontShowAgainButton.setText(dontShowText);

		dontShowAgainButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Copied into a field because the Button cannot be queried once the dialog has
				// been closed.
				isChecked = dontShowAgainButton.getSelection();
			}
		});

		// Give the focus to the parent composite.
		parent.forceFocus();

		return dontShowAgainButton;
	}

	/**
	 * Returns the state of the do not show again button, i.e. if it has
	 * been selected or not.
	 * 
	 * @return {@code true} if the do not show again button has been selected,
	 * 		   {@code false} otherwise.
	 */
	public boolean isChecked() {
		// False when the user never ticked the box, including when the dialog was dismissed
		// without touching it.
		return isChecked;
	}
}
