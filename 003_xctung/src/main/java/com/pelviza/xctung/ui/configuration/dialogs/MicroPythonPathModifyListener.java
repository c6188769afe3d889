package com.pelviza.xctung.ui.configuration.dialogs;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * This class represents the action that will be performed when the modify the text of the path to the MicroPython application.
 */
class MicroPythonPathModifyListener implements ModifyListener {
	private SaveProfileDialog dialog;

	MicroPythonPathModifyListener(SaveProfileDialog dialog) {
		this.dialog = dialog;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
	 */
	@Override
	public void modifyText(ModifyEvent e) {
		// Fires on every edit, including setText from Browse, so the stored path always matches
		// the field before validate checks it.
		dialog.micropythonAppPath = dialog.micropythonPathText.getText();
		dialog.validate();
	}
};
