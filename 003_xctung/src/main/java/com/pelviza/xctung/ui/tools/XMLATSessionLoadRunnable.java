package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.ui.consoles.tools.XMLConsoleSessionParser;

/**
 * Loads the text of an AT or serial session saved as XML.
 */
final class XMLATSessionLoadRunnable extends ATSessionLoadRunnable {

	// Variables.
	private final String sessionFile;

	XMLATSessionLoadRunnable(ConsoleSessionDialog dialog, String sessionFile) {
		super(dialog);
		this.sessionFile = sessionFile;
	}

	@Override
	public void run() {
		dialog.resetViewer();
		dialog.showASCIIText(XMLConsoleSessionParser.getATData(sessionFile), XMLConsoleSessionParser.getATStyles(sessionFile));
		dialog.setSessionLoaded(true);
	}
}
