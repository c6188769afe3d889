/*
 * Button listener that passes the dialog it was built with to the static requestFormat helper,
 * which handles the format request for the module file system.
 */
package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Formats the module file system after the user confirms.
 */
final class FormatSelectionListener extends SelectionAdapter {

	private FileSystemManagerDialog dialog;

	FormatSelectionListener(FileSystemManagerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		FileSystemManagerDialog.requestFormat(dialog);
	}
}
