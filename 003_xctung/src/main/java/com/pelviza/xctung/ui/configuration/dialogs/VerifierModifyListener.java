/*
 * Reacts to every change of the verifier field, in the same way SaltModifyListener handles the
 * salt. In advanced mode an edit by hand clears the password, and the shared OK rule is reapplied.
 */
package com.pelviza.xctung.ui.configuration.dialogs;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * ModifyListener of the verifier text field.
 */
class VerifierModifyListener implements ModifyListener {
	
	// Variables.
	private AbstractSRPAuthenticationDialog dialog;
	
	/**
	 * Constructor.
	 */
	VerifierModifyListener(AbstractSRPAuthenticationDialog fd) {
		dialog = fd;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
	 */
	@Override
	public void modifyText(ModifyEvent event) {
		// Without the advanced-mode check, the verifier PasswordModifyListener writes in basic
		// mode would clear the password being typed.
		if (dialog.advancedButton.getSelection())
			dialog.passwordText.setText("");
		// In advanced mode, OK stays disabled until the verifier reaches all 256 characters.
		dialog.okButton.setEnabled(
				dialog.basicButton.getSelection() && !dialog.passwordText.getText().isEmpty() || 
				dialog.advancedButton.getSelection() && dialog.saltText.getText().length() == 8
				&& dialog.verifierText.getText().length() == 256);
	}
	
}
