/*
 * Copies the full verifier text, all 256 characters when complete, to the clipboard through
 * XctungPlugin when the verifier's clipboard item is pressed. It is available only in advanced
 * mode.
 */
package com.pelviza.xctung.ui.configuration.dialogs;

import com.pelviza.xctung.XctungPlugin;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * SelectionListener of the verifier Copy to clipboard button.
 */
class CopyVerifierListener extends SelectionAdapter {
	
	// Variables.
	private AbstractSRPAuthenticationDialog dialog;
	

	/**
	 * Constructor.
	 */
	CopyVerifierListener(AbstractSRPAuthenticationDialog fd) {
		dialog = fd;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(SelectionEvent event) {
		XctungPlugin.copyToClipboard(dialog.verifierText.getText());

	}
}
