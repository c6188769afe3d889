package com.pelviza.xctung.ui.configuration.dialogs;

import com.pelviza.xctung.XctungPlugin;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;

/**
 * This class represents the action that will be performed when the user selects Browse to navigate to the MicroPython application file.
 */
class MicroPythonBrowseAdapter extends SelectionAdapter {
	private SaveProfileDialog dialog;

	MicroPythonBrowseAdapter(SaveProfileDialog dialog) {
		this.dialog = dialog;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(SelectionEvent arg0) {
		FileDialog fileDialog = new FileDialog(XctungPlugin.getStandardDisplay().getActiveShell());

		fileDialog.setText("Select the MicroPython application");
		fileDialog.setFilterExtensions(new String[] {"*.py"});
		String fileAppPath = fileDialog.open();
		// open() returns null when the user cancels, leaving the field unchanged. Setting the text
		// fires the modify listener, which already validates; validate then runs again, on cancel
		// too.
		if (fileAppPath != null) 
			dialog.micropythonPathText.setText(fileAppPath);
		dialog.validate();
	}
};
