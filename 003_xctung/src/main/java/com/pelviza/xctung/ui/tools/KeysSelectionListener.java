package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.ui.configuration.dialogs.GenerateFSKeysDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the dialog that generates a key pair to sign file system images.
 */
final class KeysSelectionListener extends SelectionAdapter {

	private FileSystemManagerDialog dialog;

	KeysSelectionListener(FileSystemManagerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		new GenerateFSKeysDialog(dialog.getShell()).open();
	}
}
