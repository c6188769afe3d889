/*
 * Replaces the console session viewer's contents with the API frames parsed from an XML session
 * file, shown for the given session type, and then marks the session as loaded.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.ui.consoles.tools.XMLConsoleSessionParser;

/**
 * Loads the frames of an API session saved as XML.
 */
final class XMLAPISessionLoadRunnable extends ATSessionLoadRunnable {

	// Variables.
	private final String sessionFile;
	private final String sessionType;

	XMLAPISessionLoadRunnable(ConsoleSessionDialog dialog, String sessionFile, String sessionType) {
		super(dialog);
		this.sessionFile = sessionFile;
		this.sessionType = sessionType;
	}

	@Override
	public void run() {
		// Cleared first so that frames of an earlier session are not mixed in.
		dialog.resetViewer();
		dialog.showAPIFrames(XMLConsoleSessionParser.getAPIFrames(sessionFile), sessionType);
		dialog.setSessionLoaded(true);
	}
}
