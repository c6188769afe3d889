/*
 * Switches the dialog to advanced mode. It disables the password row, enables the salt, verifier
 * and warning rows, and then applies the shared OK rule to decide whether OK may be pressed. Any
 * password already typed stays in its field but is greyed out.
 */
package com.pelviza.xctung.ui.configuration.dialogs;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * SelectionListener of the advanced configuration radio button.
 */
class AdvancedModeSelectionListener implements SelectionListener {
	
	// Variables.
	private AbstractSRPAuthenticationDialog dialog;
	
	/**
	 * Constructor.
	 */
	AdvancedModeSelectionListener(AbstractSRPAuthenticationDialog fd) {
		dialog = fd;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(SelectionEvent arg0) {
		// Only the enabled state of the password row changes. Its text is left as it is.
		dialog.passwordInfoLabel.setEnabled(false);
		dialog.passwordLabel.setEnabled(false);
		dialog.passwordText.setEnabled(false);
		dialog.showPasswordItem.setEnabled(false);

		// Enables the salt row so the user can type or copy the salt.
		dialog.saltInfoLabel.setEnabled(true);
		dialog.saltLabel.setEnabled(true);
		dialog.saltText.setEnabled(true);
		dialog.copySaltItem.setEnabled(true);
		
		dialog.verifierInfoLabel.setEnabled(true);
		dialog.verifierLabel.setEnabled(true);
		dialog.verifierText.setEnabled(true);
		dialog.copyVerifierItem.setEnabled(true);
		
		// Shows the warning as active, because a verifier entered by hand only works if the user
		// knows its password.
		dialog.warningIconLabel.setEnabled(true);
		dialog.warningLabel.setEnabled(true);
		
		// This OK rule is shared by every listener. Because && binds tighter than ||, basic mode
		// needs a non-empty password, and advanced mode needs exactly 8 salt and 256 verifier
		// characters. For example, values loaded with those lengths enable OK at once when
		// switching to advanced.
		dialog.okButton.setEnabled(
				dialog.basicButton.getSelection() && !dialog.passwordText.getText().isEmpty() || 
				dialog.advancedButton.getSelection() && dialog.saltText.getText().length() == 8
				&& dialog.verifierText.getText().length() == 256);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent arg0) {
	}
	
}
