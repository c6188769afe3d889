package com.pelviza.xctung.ui.configuration.dialogs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * This class represents the action that will be performed when the toggle button is clicked.
 */
class MicroPythonToggleAdapter extends SelectionAdapter {
	private SaveProfileDialog dialog;

	MicroPythonToggleAdapter(SaveProfileDialog dialog) {
		this.dialog = dialog;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(SelectionEvent arg0) {
		// The path field and Browse follow the check button. validate is rerun because the path
		// rules apply only while it is selected.
		dialog.micropythonPathText.setEnabled(dialog.microPythonButton.getSelection());
		dialog.browseButton.setEnabled(dialog.microPythonButton.getSelection());
		dialog.validate();
	}
};
