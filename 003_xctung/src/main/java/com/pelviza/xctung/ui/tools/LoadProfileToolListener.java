package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Lets the user choose a profile file and loads it in the profile editor.
 */
final class LoadProfileToolListener extends SelectionAdapter {

	private ProfileEditorDialog dialog;

	LoadProfileToolListener(ProfileEditorDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		dialog.loadProfile(null);
	}
}
