package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Loads the selected firmware into the settings tab when the user opens it.
 */
final class TabSelectionListener extends SelectionAdapter {

	private ProfileEditorDialog dialog;

	TabSelectionListener(ProfileEditorDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		if (dialog.tabFolder.getSelection().length > 0 && dialog.tabFolder.getSelection()[0] == dialog.firmwareSettingsTab)
			dialog.loadFirmwareIntoExplorer();
	}
}
