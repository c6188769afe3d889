/*
 * Copies the salt field's text, exactly as shown, to the clipboard through XctungPlugin when the
 * salt's clipboard item is pressed. The item is enabled only in advanced mode.
 */
package com.pelviza.xctung.ui.configuration.dialogs;

import com.pelviza.xctung.XctungPlugin;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * SelectionListener of the salt Copy to clipboard button.
 */
class CopySaltListener extends SelectionAdapter {
	
	// Variables.
	private AbstractSRPAuthenticationDialog dialog;
	

	/**
	 * Constructor.
	 */
	CopySaltListener(AbstractSRPAuthenticationDialog fd) {
		dialog = fd;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(SelectionEvent event) {
		XctungPlugin.copyToClipboard(dialog.saltText.getText());

	}
}
