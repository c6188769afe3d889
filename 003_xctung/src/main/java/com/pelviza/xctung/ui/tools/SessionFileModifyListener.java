package com.pelviza.xctung.ui.tools;

import java.io.File;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * Loads the session file typed or chosen in the session file field: {@code .xml} files as XML
 * sessions, any other file as a recorded ({@code .log}) session.
 */
final class SessionFileModifyListener implements ModifyListener {

	private ConsoleSessionDialog dialog;

	SessionFileModifyListener(ConsoleSessionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void modifyText(ModifyEvent e) {
		String sessionFile = dialog.sessionFileText.getText().trim();
		if (!new File(sessionFile).isFile())
			return;
		dialog.setError(null);
		dialog.clearSession();
		if (sessionFile.toLowerCase().endsWith(".xml"))
			dialog.loadXMLSession(sessionFile);
		else
			dialog.loadSession(sessionFile);
	}
}
