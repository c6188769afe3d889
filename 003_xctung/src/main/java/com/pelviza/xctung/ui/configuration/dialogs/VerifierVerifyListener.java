package com.pelviza.xctung.ui.configuration.dialogs;

import com.pelviza.xbee.utils.HexUtils;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * VerifyListener of the verifier text field.
 */
class VerifierVerifyListener implements VerifyListener {
	
	// Variables.
	private AbstractSRPAuthenticationDialog dialog;
	
	/**
	 * Constructor.
	 */
	VerifierVerifyListener(AbstractSRPAuthenticationDialog fd) {
		dialog = fd;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.VerifyListener#verifyText(org.eclipse.swt.events.VerifyEvent)
	 */
	@Override
	public void verifyText(VerifyEvent event) {
		// Deletions arrive with empty text and are always allowed. Accepted input is upper-cased
		// to match the generated verifier.
		if (event.text.isEmpty())
			return;
		
		// Make sure that only Hex characters are allowed.
		event.doit = HexUtils.isHexString(event.text);
		
		if (event.doit)
			event.text = event.text.toUpperCase();
	}
	
}
