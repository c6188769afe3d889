package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.ui.consoles.models.APIConsoleReader;
import com.pelviza.xctung.ui.consoles.models.ATConsoleReader;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Loads the first block of a recorded session into the viewer of the console session dialog: the
 * packets of an AT or serial session, or the frames of an API session. The reading and the viewer
 * update run on the display thread.
 */
class ATSessionLoadRunnable implements IRunnableWithProgress, Runnable {

	// Variables.
	ConsoleSessionDialog dialog;

	ATSessionLoadRunnable(ConsoleSessionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void run(IProgressMonitor monitor) {
		monitor.beginTask("Loading data from session.", IProgressMonitor.UNKNOWN);
		dialog.getShell().getDisplay().syncExec(this);
		monitor.done();
	}

	@Override
	public void run() {
		show(((ATConsoleReader)dialog.sessionReader).getNextPackets());
	}

	/**
	 * Shows the given block of the session in a new viewer.
	 * 
	 * @param data The packets or frames of the block, {@code null} if there is none.
	 */
	final void show(ArrayList data) {
		if (data == null)
			return;
		dialog.resetViewer();
		if (dialog.sessionReader instanceof APIConsoleReader)
			dialog.showAPIFrames(data, dialog.sessionReader.getSessionType());
		else
			dialog.showATPackets(data);
		dialog.setSessionLoaded(true);
	}
}
