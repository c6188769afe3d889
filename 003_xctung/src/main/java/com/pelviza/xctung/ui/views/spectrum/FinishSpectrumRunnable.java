/*
 * Keeps a progress dialog open while a stopped spectrum analysis thread finishes. The Runnable
 * side opens the dialog on the active shell and passes itself as the progress task, which polls
 * every 100 ms until the thread clears its finishing flag or dies.
 */
package com.pelviza.xctung.ui.views.spectrum;

import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Shows a progress dialog while the stopped spectrum analysis finishes its last reading.
 */
final class FinishSpectrumRunnable implements Runnable, IRunnableWithProgress {

	private SpectrumAnalysisThread thread;

	FinishSpectrumRunnable(SpectrumAnalysisThread thread) {
		this.thread = thread;
	}

	@Override
	public void run() {
		try {
			new GenericXBeeProgressDialog(XBeePluginUI.getStandardDisplay().getActiveShell(), "Finishing Spectrum Analysis", 3, false)
					.run(true, false, this);
		} catch (InvocationTargetException | InterruptedException e) {
			// A failure or interrupt is only printed, and the dialog is left closed.
			e.printStackTrace();
		}
	}

	@Override
	public void run(IProgressMonitor monitor) throws InterruptedException {
		monitor.beginTask("Finishing Spectrum Analysis", IProgressMonitor.UNKNOWN);
		// Both conditions are checked, so the wait also ends if the thread dies without clearing
		// finishing.
		while (thread.finishing && thread.isAlive())
			Thread.sleep(100);
		monitor.done();
	}
}
