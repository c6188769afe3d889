/*
 * Fetches the next block from the dialog's session reader and passes it to the inherited show
 * method.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.ui.consoles.models.APIConsoleReader;
import com.pelviza.xctung.ui.consoles.models.ATConsoleReader;

/**
 * Loads the next block of the recorded session.
 */
final class NextBlockLoadRunnable extends ATSessionLoadRunnable {

	NextBlockLoadRunnable(ConsoleSessionDialog dialog) {
		super(dialog);
	}

	@Override
	public void run() {
		// An API reader returns frames; any other reader is cast to the AT reader and returns
		// packets.
		if (dialog.sessionReader instanceof APIConsoleReader)
			show(((APIConsoleReader)dialog.sessionReader).getNextAPIFrames());
		else
			show(((ATConsoleReader)dialog.sessionReader).getNextPackets());
	}
}
