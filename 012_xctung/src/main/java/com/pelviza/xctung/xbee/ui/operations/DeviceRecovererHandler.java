/*
 * Adapts recovery progress events to dialogs on the SWT display thread. startAction stores the
 * recoverer and opens an ActionRequiredDialog, and isCanceled reads that dialog's return code.
 * startProgress then opens a progress dialog whose operation captures the dialog's monitor and
 * calls finishRecovery, so it needs startAction to have run first. beginTask, subTask, worked and
 * done forward to that monitor once it is set and do nothing before. finishAction closes the
 * action dialog and drops the recoverer.
 */
package com.pelviza.xctung.xbee.ui.operations;

import com.pelviza.xctung.uicomponents.dialogs.ActionRequiredDialog;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.operations.DeviceRecoverer;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;

/**
 * Progress handler for device recovery operations.
 */
class DeviceRecovererHandler implements IOperationProgressListener {
	/**
	 * Set by startAction and cleared by finishAction; the progress operation reads it to finish
	 * the recovery.
	 */
	private DeviceRecoverer deviceRecoverer;
	/**
	 * Kept after finishAction closes it, so isCanceled still reports its last return code.
	 */
	private ActionRequiredDialog resetDialog;
	/**
	 * Null until the progress operation starts running, so the forwarding methods below do nothing
	 * before then.
	 */
	private IProgressMonitor monitor;
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#startProgress(java.lang.String, boolean)
	 */
	@Override
	public void startProgress(final String title, final boolean cancelable) {
		final GenericXBeeProgressDialog finishingRecoveryDialog = new GenericXBeeProgressDialog(
				XBeePluginUI.getStandardDisplay().getActiveShell(), title,
				3);
		final IRunnableWithProgress finishingRecoveryOperation = new IRunnableWithProgress() {

			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
				// Captures the dialog's monitor so that progress events arriving through this
				// listener update this dialog.
				DeviceRecovererHandler.this.monitor = monitor;
				// Uses the recoverer stored by startAction, so startProgress must follow
				// startAction.
				deviceRecoverer.finishRecovery();
			}
		};
		
		// syncExec blocks the calling thread until the dialog's run returns, so startProgress
		// returns only after finishRecovery has ended.
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					finishingRecoveryDialog.run(true, false, finishingRecoveryOperation);
				} catch (InvocationTargetException e) {
					// Failures are printed, not rethrown, so startProgress returns normally even
					// when finishing the recovery fails.
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#finishProgress()
	 */
	@Override
	public void finishProgress() {
		
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#startAction(com.pelviza.xctung.xbee.operations.DeviceRecoverer, int)
	 */
	@Override
	public void startAction(final DeviceRecoverer deviceRecoverer, final int action) {
		this.deviceRecoverer = deviceRecoverer;
		
		// The dialog is created and opened on the display thread because SWT widgets must be built
		// there.
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				resetDialog = new ActionRequiredDialog(
						XBeePluginUI.getStandardDisplay().getActiveShell(), action);
				resetDialog.open();
			}
		});
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#finishAction()
	 */
	@Override
	public void finishAction() {
		// Guards against finishAction being called without a prior startAction.
		if (resetDialog != null) {
			XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					resetDialog.close();
				}
			});
		}
		
		deviceRecoverer = null;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#startUpdate()
	 */
	@Override
	public void startUpdate() {
		// Empty.
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#finishUpdate()
	 */
	@Override
	public void finishUpdate() {
		// Empty.
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#beginTask(java.lang.String, int)
	 */
	@Override
	public void beginTask(String taskName, int ticks) {
		if (monitor != null)
			monitor.beginTask(taskName, ticks);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#subTask(java.lang.String)
	 */
	@Override
	public void subTask(final String subTaskName) {
		if (monitor != null)
			monitor.subTask(subTaskName);	
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#isCanceled()
	 */
	@Override
	public boolean isCanceled() {
		// For example, if the user dismissed the reset dialog with Cancel, getReturnCode equals
		// Window.CANCEL and this returns true; with no dialog yet it returns false.
		if (resetDialog != null && resetDialog.getReturnCode() == Window.CANCEL)
			return true;
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#worked(int)
	 */
	@Override
	public void worked(final int work) {
		if (monitor != null)
			monitor.worked(work);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#done()
	 */
	@Override
	public void done() {
		if (monitor != null)
			monitor.done();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#addLogLine(java.lang.String)
	 */
	@Override
	public void addLogLine(String line) {
		// Empty.
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#addLogText(java.lang.String)
	 */
	@Override
	public void addLogText(String text) {
		// Empty.
	}
}
