package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Lets the user configure the serial port of the file system manager.
 */
final class ConfigureSelectionListener extends SelectionAdapter {

	private FileSystemManagerDialog dialog;

	ConfigureSelectionListener(FileSystemManagerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		dialog.selectPort();
	}
}
