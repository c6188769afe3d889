package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Saves the profile of the profile editor as a new file.
 */
final class SaveAsNewProfileMenuListener extends SelectionAdapter {

	private ProfileEditorDialog dialog;

	SaveAsNewProfileMenuListener(ProfileEditorDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		dialog.saveProfile(false);
	}
}
