package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the wizard to create a new profile in the profile editor.
 */
final class CreateProfileToolListener extends SelectionAdapter {

	private ProfileEditorDialog dialog;

	CreateProfileToolListener(ProfileEditorDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		dialog.openCreateProfileWizard();
	}
}
