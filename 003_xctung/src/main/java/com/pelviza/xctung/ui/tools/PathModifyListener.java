/*
 * Colours the local path field dark red when its trimmed text names something that is not an
 * existing directory, and black otherwise.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import java.io.File;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * Shows the typed local path in red while it is not an existing directory.
 */
final class PathModifyListener implements ModifyListener {

	private FileSystemManagerDialog dialog;

	PathModifyListener(FileSystemManagerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void modifyText(ModifyEvent e) {
		// Events from any other field, such as the remote path, are ignored.
		if (e.widget != dialog.localPathText)
			return;
		String path = dialog.localPathText.getText().trim();
		// Empty text counts as valid, so a cleared field shows black, while a path to a regular
		// file counts as invalid.
		boolean valid = path.isEmpty() || new File(path).isDirectory();
		dialog.localPathText.setForeground(valid ? ColorsPalette.COLOR_BLACK.getColor() : ColorsPalette.COLOR_DARK_RED.getColor());
	}
}
