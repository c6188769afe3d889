package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.ui.consoles.models.APIConsoleReader;

/**
 * Loads the first block of frames of a recorded API session.
 */
final class APISessionLoadRunnable extends ATSessionLoadRunnable {

	APISessionLoadRunnable(ConsoleSessionDialog dialog) {
		super(dialog);
	}

	@Override
	public void run() {
		show(((APIConsoleReader)dialog.sessionReader).getNextAPIFrames());
	}
}
