package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.ui.configuration.dialogs.GenerateFSImageDialog;
import java.io.File;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Asks for the signing key and destination of a file system OTA image, then downloads and signs the module file system image.
 */
final class FsImageSelectionListener extends SelectionAdapter {

	private FileSystemManagerDialog dialog;

	FsImageSelectionListener(FileSystemManagerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		GenerateFSImageDialog imageDialog = new GenerateFSImageDialog(dialog.getShell(), null, MessageDialog.NONE, 0);
		if (imageDialog.open() != Window.OK || imageDialog.getPrivateKey() == null || imageDialog.getSelectedOTAFilePath() == null)
			return;
		FileSystemManagerDialog.downloadFileSystemImage(dialog, new File(imageDialog.getSelectedOTAFilePath()), imageDialog.getPrivateKey());
	}
}
