/*
 * Bridges a DeviceRecoverer's progress callbacks to modal SWT dialogs, creating each dialog inside
 * syncExec on the display thread. startAction stores the recoverer and may first run a timed
 * serial-break reset wait. If the recoverer then reports no reset, it opens an
 * ActionRequiredDialog, and isCanceled reads that dialog's return code. startProgress runs
 * finishRecovery inside a progress dialog and captures that dialog's monitor into a field, which
 * beginTask, subTask, worked and done then forward to. finishAction closes the action dialog,
 * clears the recoverer's reset-running flag and drops the recoverer, so startAction must come
 * first.
 */
package com.pelviza.xctung.xbee.ui.operations;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.uicomponents.dialogs.ActionRequiredDialog;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.operations.DeviceRecoverer;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;
import com.pelviza.xctung.xbee.ui.dialogs.SerialBreakResetDialog;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * This class works as handler for a {@code DeviceRecoverer} object.
 */
public class DeviceRecovererHandler implements IOperationProgressListener {

	// Constants.
	private static String TASK_RESET_MODULE = "Resetting XBee device";
	private static String TASK_WAITING_RESET = "Waiting for device to reset...";
	/**
	 * Prefix for the subtask label in the break-reset wait; the mm:ss text from
	 * calculateRemainingTime is appended to it.
	 */
	private static String SUBTASK_REMAINING_TIME = "Estimated remaining time: ";

	// Variables.
	private volatile DeviceRecoverer deviceRecoverer;

	/**
	 * Set by startAction and kept afterwards; finishAction closes it and isCanceled reads its
	 * return code.
	 */
	private ActionRequiredDialog resetDialog;
	/**
	 * Stays null until startProgress's operation runs, so progress calls made before then are
	 * dropped.
	 */
	private IProgressMonitor monitor;
	private SerialBreakResetDialog resetBreakDialog;

	/**
	 * Milliseconds elapsed in the break-reset loop; it is a field so the inner display runnable
	 * can read it when building the remaining-time label.
	 */
	private int worked = 0;
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#startProgress(java.lang.String, boolean)
	 */
	@Override
	public void startProgress(String title, boolean canBeCanceled) {
		// Create runnable operation to finish the recovery.
		final IRunnableWithProgress finishingRecoveryOperation = new IRunnableWithProgress() {
			
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
			 */
			@Override
			public void run(IProgressMonitor _monitor)
					throws InvocationTargetException, InterruptedException {
				// Captured before finishRecovery runs, so that the recoverer's beginTask, subTask
				// and worked calls reach this dialog's monitor instead of being dropped.
				monitor = _monitor;
				// Finish the recovery operation.
				deviceRecoverer.finishRecovery();
			}
		};
		
		// Create dialog to wait for the recovery to finish.
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
			
			/*
			 * (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				// syncExec blocks the caller until this runnable, and so the whole progress
				// dialog, has finished.
				GenericXBeeProgressDialog dialog = new GenericXBeeProgressDialog(
						XBeePluginUI.getStandardDisplay().getActiveShell(), title, 3);
				try {
					// Forks the operation to a background thread and makes it non-cancelable; it
					// returns once finishRecovery returns.
					dialog.run(true, false, finishingRecoveryOperation);
				} catch (InvocationTargetException e) {
					// Failures are only printed, and startProgress returns normally.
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
	public void startAction(DeviceRecoverer _deviceRecoverer, final int action) {
		// Stored in the volatile field so the background loop in waitForResetWithBreak sees it,
		// and later sees null once finishAction clears it.
		this.deviceRecoverer = _deviceRecoverer;
		// Only resettable devices get the break wait, and that method also returns early when
		// break reset is unsupported.
		if (deviceRecoverer.isResettable())
			waitForResetWithBreak();
		// The action dialog opens only when the recoverer reports that the device was not reset,
		// for example when no break wait ran.
		if (deviceRecoverer != null && !deviceRecoverer.wasReset())
			XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {

				@Override
				public void run() {
					// Stored in the field so finishAction can close it and isCanceled can inspect
					// how it was dismissed.
					resetDialog = new ActionRequiredDialog(
							XBeePluginUI.getStandardDisplay().getActiveShell(),
							action);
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
		// No dialog means nothing to close; the dialog is closed on the display thread because it
		// is an SWT widget.
		if (resetDialog != null)
			XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					resetDialog.close();
				}
			});
		// Clearing this flag also makes isResetRunning false, which ends a break-reset loop that
		// is still running.
		deviceRecoverer.setResetProcessRunning(false);
		deviceRecoverer = null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#startUpdate()
	 */
	@Override
	public void startUpdate() {
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#finishUpdate()
	 */
	@Override
	public void finishUpdate() {
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#beginTask(java.lang.String, int)
	 */
	@Override
	public void beginTask(String taskName, int totalWork) {
		// A no-op until startProgress has captured a monitor.
		if (monitor != null)
			monitor.beginTask(taskName, totalWork);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#subTask(java.lang.String)
	 */
	@Override
	public void subTask(String subTaskName) {
		if (monitor != null)
			monitor.subTask(subTaskName);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#isCanceled()
	 */
	@Override
	public boolean isCanceled() {
		// Cancellation comes only from the action dialog; it returns false until that dialog
		// exists and was dismissed with CANCEL_ID.
		if (resetDialog != null
				&& resetDialog.getReturnCode() == IDialogConstants.CANCEL_ID)
			return true;
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#worked(int)
	 */
	@Override
	public void worked(int work) {
		// Ticks are dropped while no monitor has been captured.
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
	public void addLogLine(String text) {
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#addLogText(java.lang.String)
	 */
	@Override
	public void addLogText(String text) {
	}

	/**
	 * Wait for device to reset with serial breaks in a cancelable modal way.
	 */
	private void waitForResetWithBreak() {
		// Without break-reset support, no wait dialog is shown.
		if (!deviceRecoverer.supportsBreakReset())
			return;
		
		// Runs on the calling thread before the dialog is built.
		deviceRecoverer.waitForResetToStart();
		
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
			
			/*
			 * (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				
				try {
					resetBreakDialog = new SerialBreakResetDialog(
							XBeePluginUI.getStandardDisplay().getActiveShell(),
							TASK_RESET_MODULE);
					
					// Operation to run in background.
					final IRunnableWithProgress operation = new IRunnableWithProgress() {
						
						/*
						 * (non-Javadoc)
						 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
						 */
						@Override
						public void run(IProgressMonitor monitor)
								throws InvocationTargetException,
								InterruptedException {
							// The timeout in milliseconds doubles as the total work, so each 100
							// ms tick adds 100 units; for example, 5000 allows at most 50
							// iterations.
							int timeout = deviceRecoverer.getDeviceResetTimeout();
							monitor.beginTask(TASK_WAITING_RESET, timeout);
							int sleepTime = 100;
							// Reset on each call because the field outlives one wait.
							worked = 0;
							// Stops at the timeout or as soon as the reset process is no longer
							// running.
							while (worked < timeout && isResetRunning()) {
								try {
									// An interrupt is swallowed and the tick is still counted as
									// 100 ms.
									Thread.sleep(sleepTime);
								} catch (InterruptedException e1) {
								}
								monitor.worked(sleepTime);
								XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
									
									@Override
									public void run() {
										// Computed before worked is increased, so with a timeout
										// of 5000 the first label shows 00:05.
										monitor.subTask(SUBTASK_REMAINING_TIME + calculateRemainingTime(timeout - worked));
									}
								});
								worked += sleepTime;
							}
							// Fills the rest of the bar on an early exit; for example, stopping at
							// 1200 of 5000 adds 3800.
							if (worked < timeout)
								monitor.worked(timeout - worked);
							// A local copy of the volatile field, so the null check and the call
							// use the same object.
							DeviceRecoverer recoverer = deviceRecoverer;
							if (recoverer != null)
								recoverer.setResetProcessRunning(false);
						}
					};
					
					// Forked and non-cancelable; the loop ends only through the timeout or the
					// reset flag.
					resetBreakDialog.run(true, false, operation);
					
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Reads the volatile field once, so a concurrent finishAction that sets it to null yields
	 * false rather than an exception.
	 */
	private boolean isResetRunning() {
		DeviceRecoverer recoverer = deviceRecoverer;
		return recoverer != null && recoverer.isResetProcessRunning();
	}
	
	/**
	 * Converts the remaining time in milliseconds to the equivalent {@code String} with the format {@code mm:ss}.
	 *  
	 * @param remainingTime - The remaining time in milliseconds to convert.
	 * 
	 * @return Remaining time with the {@code mm:ss} format.
	 */
	protected String calculateRemainingTime(int remainingTime) {
		String res = ""; //$NON-NLS-1$
		// Integer division truncates; 65999 ms gives 65 s and 1 min, and then 5 s after the
		// modulo, so the result is 01:05.
		int seconds = remainingTime/1000, minutes = seconds/60;
		String minutesStr = minutes + ""; //$NON-NLS-1$
		seconds = seconds%60;
		// A negative remainder of under a minute gives negative seconds, which are clamped to 0;
		// -1500 ms gives 00:00.
		if (seconds < 0)
			seconds = 0;
		String secondsStr = seconds + ""; //$NON-NLS-1$
		// Only one-digit values are padded, so minutes of 100 or more come out as three digits,
		// for example 6000000 ms gives 100:00.
		if (minutesStr.length() == 1)
			minutesStr = "0" + minutesStr; //$NON-NLS-1$
		if (secondsStr.length() == 1)
			secondsStr = "0" + secondsStr; //$NON-NLS-1$
		res = minutesStr + ":" + secondsStr; //$NON-NLS-1$
		return res;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#monitorWorked(int)
	 */
	@Override
	public void monitorWorked(int work) {
		// An alias for worked, forwarding to the captured monitor.
		worked(work);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#openError(java.lang.String, java.lang.String)
	 */
	@Override
	public void openError(String title, String message) {
		// Dialog requests are delegated to XBeePluginUI's static helpers.
		XBeePluginUI.openError(title, message);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#openModemUpdateUsbDialog(boolean)
	 */
	@Override
	public boolean openModemUpdateUsbDialog(boolean includeIntro) {
		return XBeePluginUI.openModemUpdateUsbDialog(includeIntro);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#openModemVersionDialog(com.pelviza.xctung.firmware.models.XBeeFirmware, com.pelviza.xbee.XBeeDevice)
	 */
	@Override
	public String openModemVersionDialog(XBeeFirmware firmware, XBeeDevice device) {
		return XBeePluginUI.openModemVersionDialog(firmware, device);
	}
}
