package com.pelviza.xctung.ui.configuration.dialogs;

import java.math.BigInteger;

import com.pelviza.xbee.utils.HexUtils;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * ModifyListener of the password text field.
 */
class PasswordModifyListener implements ModifyListener {
	
	// Variables.
	private AbstractSRPAuthenticationDialog dialog;
	
	/**
	 * Constructor.
	 */
	PasswordModifyListener(AbstractSRPAuthenticationDialog fd) {
		dialog = fd;
	}
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
	 */
	@Override
	public void modifyText(ModifyEvent event) {
		String password = dialog.passwordText.getText();
		// An empty password leaves salt and verifier untouched. This happens when the salt or
		// verifier listeners clear the field in advanced mode.
		if (!password.isEmpty()) {
			// Generate the salt and verifier once that we have the password.
			byte[] salt = new byte[4];
			dialog.random.nextBytes(salt);
			
			BigInteger v = dialog.verifierGenerator.generateVerifier(salt, dialog.getSRPUsername().getBytes(), password.getBytes());
			
			// Set the values in the salt and verifier text fields.
			dialog.saltText.setText(HexUtils.byteArrayToHexString(salt));
			dialog.verifierText.setText(v.toString(16).toUpperCase());
			// toString(16) drops leading zeros, so the text is left-padded to 256 characters.
			// Example: two leading zero bytes print 252 characters and get four zeros.
			while (dialog.verifierText.getText().length() < 256)
				dialog.verifierText.setText("0" + dialog.verifierText.getText());
		}
		dialog.okButton.setEnabled(
				dialog.basicButton.getSelection() && !dialog.passwordText.getText().isEmpty() || 
				dialog.advancedButton.getSelection() && dialog.saltText.getText().length() == 8
				&& dialog.verifierText.getText().length() == 256);
	}
}
