/*
 * Wraps a progress-dialog run in a plain Runnable so a caller can pass it to the display's
 * syncExec. The two checked exceptions from the run are printed to standard error and not
 * rethrown.
 */
package com.pelviza.xctung.ui.configuration;

import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.operation.IRunnableWithProgress;

class ProgressDialogRunnable implements Runnable {

	// Variables
	private XBeeSettingControl settingControl;
	private final GenericXBeeProgressDialog dialog;
	private final IRunnableWithProgress progress;

	/**
	 * Instantiates a new runnable that runs the given operation in the progress dialog.
	 */
	ProgressDialogRunnable(XBeeSettingControl settingControl, GenericXBeeProgressDialog dialog, IRunnableWithProgress progress) {
		this.settingControl = settingControl;
		this.dialog = dialog;
		this.progress = progress;
	}

	@Override
	public void run() {
		try {
			// Returns once the operation has finished. Failures inside the operation arrive
			// wrapped in InvocationTargetException, so the real error is that exception's cause.
			dialog.run(true, false, progress);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	
	}
}
