/*
 * Menu item that calls saveProfile with true. The save-as-new menu passes false, and the tool
 * button passes whether a profile is loaded.
 */
package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Saves the loaded profile over its file.
 */
final class SaveProfileMenuListener extends SelectionAdapter {

	private ProfileEditorDialog dialog;

	SaveProfileMenuListener(ProfileEditorDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		dialog.saveProfile(true);
	}
}
