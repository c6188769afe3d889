/*
 * Switches the dialog back to basic mode. It enables the password row, disables the salt, verifier
 * and warning rows, and reapplies the shared OK rule. The salt and verifier fields keep their
 * text, which may come from the last password entered or from manual edits.
 */
package com.pelviza.xctung.ui.configuration.dialogs;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * SelectionListener of the basic configuration radio button.
 */
class BasicModeSelectionListener implements SelectionListener {
	
	// Variables.
	private AbstractSRPAuthenticationDialog dialog;
	
	/**
	 * Constructor.
	 */
	BasicModeSelectionListener(AbstractSRPAuthenticationDialog fd) {
		dialog = fd;
	}
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(SelectionEvent arg0) {
		
		// Enables the password row so the user can type a password again.
		dialog.passwordInfoLabel.setEnabled(true);
		dialog.passwordLabel.setEnabled(true);
		dialog.passwordText.setEnabled(true);
		dialog.showPasswordItem.setEnabled(true);

		// The disabled salt and verifier fields keep their current values, and the copy buttons
		// are disabled along with them.
		dialog.saltInfoLabel.setEnabled(false);
		dialog.saltLabel.setEnabled(false);
		dialog.saltText.setEnabled(false);
		dialog.copySaltItem.setEnabled(false);
		
		dialog.verifierInfoLabel.setEnabled(false);
		dialog.verifierLabel.setEnabled(false);
		dialog.verifierText.setEnabled(false);
		dialog.copyVerifierItem.setEnabled(false);
		
		dialog.warningIconLabel.setEnabled(false);
		dialog.warningLabel.setEnabled(false);
		
		
		// With basic mode selected, the shared rule comes down to checking that the password field
		// is not empty.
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
