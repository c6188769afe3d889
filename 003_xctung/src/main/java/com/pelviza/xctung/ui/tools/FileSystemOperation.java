package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * An operation of the file system manager on the module's file system or the local disk.
 * Operations set the dialog's {@code success} flag with their result.
 */
abstract class FileSystemOperation implements IRunnableWithProgress {

	// Variables.
	FileSystemManagerDialog dialog;

	/**
	 * Class constructor.
	 * 
	 * @param dialog The file system manager dialog.
	 */
	FileSystemOperation(FileSystemManagerDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Runs this operation in the given progress dialog (out of the display thread), or at once in
	 * the calling thread if there is none.
	 * 
	 * @param progressDialog The progress dialog, {@code null} to run at once.
	 * @param cancelable {@code true} to let the user cancel the operation.
	 */
	final void execute(GenericXBeeProgressDialog progressDialog, boolean cancelable) {
		try {
			if (progressDialog == null)
				run(new NullProgressMonitor());
			else
				progressDialog.run(true, cancelable, this);
		} catch (InvocationTargetException | InterruptedException e) {
			dialog.success = false;
			XctungPlugin.logError("com.pelviza.xctung", "Error in the file system operation.", e);
		}
	}

	/**
	 * Refreshes the given table of the dialog on the display thread.
	 * 
	 * @param isLocal {@code true} for the local table, {@code false} for the remote one.
	 */
	final void refresh(boolean isLocal) {
		XctungPlugin.getStandardDisplay().syncExec(new RefreshRunnable(this, isLocal));
	}
}
