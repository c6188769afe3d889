package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Lets the user choose the session file to load.
 */
final class BrowseSelectionListener extends SelectionAdapter {

	private ConsoleSessionDialog dialog;

	BrowseSelectionListener(ConsoleSessionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		FileDialog fileDialog = new FileDialog(dialog.getShell(), SWT.OPEN);
		fileDialog.setText("Load console session");
		fileDialog.setFilterExtensions(new String[] {"*.log;*.xml", "*.*"});
		fileDialog.setFilterNames(new String[] {"Console sessions (*.log, *.xml)", "All files (*.*)"});
		String file = fileDialog.open();
		// Setting the text loads the session through the modify listener.
		if (file != null)
			dialog.sessionFileText.setText(file);
	}
}
