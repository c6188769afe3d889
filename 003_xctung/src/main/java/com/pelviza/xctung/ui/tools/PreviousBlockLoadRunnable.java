/*
 * Fetches the previous block from the dialog's session reader and hands it to the inherited show
 * method.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.ui.consoles.models.APIConsoleReader;
import com.pelviza.xctung.ui.consoles.models.ATConsoleReader;

/**
 * Loads the previous block of the recorded session.
 */
final class PreviousBlockLoadRunnable extends ATSessionLoadRunnable {

	PreviousBlockLoadRunnable(ConsoleSessionDialog dialog) {
		super(dialog);
	}

	@Override
	public void run() {
		// An API reader returns frames; any other reader is treated as an AT reader that returns
		// packets.
		if (dialog.sessionReader instanceof APIConsoleReader)
			show(((APIConsoleReader)dialog.sessionReader).getPrevAPIFrames());
		else
			show(((ATConsoleReader)dialog.sessionReader).getPrevPackets());
	}
}
