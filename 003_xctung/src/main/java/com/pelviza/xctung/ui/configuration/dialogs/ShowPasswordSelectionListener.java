/*
 * Shows or hides the password according to the eye item's checked state. Checked sets the echo
 * character to '\0', which shows plain text. Unchecked restores the echo character saved in
 * createDialogArea. The tooltip switches to describe what the next click will do.
 */
package com.pelviza.xctung.ui.configuration.dialogs;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * SelectionListener of the show/hide password button.
 */
class ShowPasswordSelectionListener implements SelectionListener {
	
	// Variables.
	private AbstractSRPAuthenticationDialog dialog;
	
	
	/**
	 * Constructor.
	 */
	ShowPasswordSelectionListener(AbstractSRPAuthenticationDialog fd) {
		dialog = fd;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(SelectionEvent event) {
		// In SWT, an echo character of '\0' turns masking off. The saved echoChar puts the
		// original mask back.
		dialog.passwordText.setEchoChar(dialog.showPasswordItem.getSelection() ? '\0' : dialog.echoChar);
		// The tooltip names the action the next click will perform.
		dialog.showPasswordItem.setToolTipText(dialog.showPasswordItem.getSelection() ? "Hide password" : "Show password");
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent arg0) {
	}
	
}
