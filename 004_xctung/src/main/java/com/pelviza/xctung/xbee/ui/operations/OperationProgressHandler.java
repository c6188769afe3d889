/*
 * Adapts operation progress callbacks to a plain IProgressMonitor or to an UpdateFirmwareDialog,
 * and marshals most UI calls onto the display thread with syncExec. Between startAction and
 * finishAction a nested DeviceRecovererHandler exists, and beginTask, subTask, worked, done and
 * isCanceled are routed to it instead of to this object's monitor. startProgress and
 * finishProgress reach that handler only while it exists. Log text and finishUpdate act only when
 * a dialog was given, and finishUpdate blocks until the dialog object is notified.
 */
package com.pelviza.xctung.xbee.ui.operations;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.operations.DeviceRecoverer;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.dialogs.UpdateFirmwareDialog;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Class used to handle the progress of an operation.
 */
public class OperationProgressHandler implements IOperationProgressListener {

	// Variables.
	protected IProgressMonitor monitor;

	/**
	 * Non-null only from startAction until finishAction, and its presence switches the routing of
	 * progress calls.
	 */
	private DeviceRecovererHandler deviceRecovererHandler;
	/**
	 * Null when built from a bare monitor; the log methods and finishUpdate then do nothing.
	 */
	private UpdateFirmwareDialog fwDialog;

	/**
	 * Constructs an operation progress that uses the given progress monitor.
	 * 
	 * @param monitor - Progress monitor to use.
	 */
	public OperationProgressHandler(IProgressMonitor monitor) {
		// The monitor may be null, in which case subTask falls back to printing on standard
		// output.
		this.monitor = monitor;
	}

	/**
	 * Constructs an operation progress that uses the given {@code UpdateFirmwareDialog}.
	 * 
	 * @param dialog - Progress dialog to use.
	 */
	public OperationProgressHandler(UpdateFirmwareDialog dialog) {
		this.fwDialog = dialog;
		// The dialog is dereferenced here, so it must not be null.
		this.monitor = dialog.getProgressMonitor();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#startProgress(java.lang.String, boolean)
	 */
	@Override
	public void startProgress(final String title, final boolean canBeCanceled) {
		// Outside a recovery action, startProgress does nothing.
		if (deviceRecovererHandler != null)
			XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {

				@Override
				public void run() {
					deviceRecovererHandler.startProgress(title, canBeCanceled);
				}
			});
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#finishProgress()
	 */
	@Override
	public void finishProgress() {
		if (deviceRecovererHandler != null)
			XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {

				@Override
				public void run() {
					deviceRecovererHandler.finishProgress();
				}
			});
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#startAction(com.pelviza.xctung.xbee.operations.DeviceRecoverer, int)
	 */
	@Override
	public void startAction(final DeviceRecoverer deviceRecoverer, final int action) {
		// A fresh handler is created for each action and replaces any earlier one.
		deviceRecovererHandler = new DeviceRecovererHandler();
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				// The calling thread blocks until the handler's startAction returns, including any
				// break-reset wait and action dialog it runs.
				deviceRecovererHandler.startAction(deviceRecoverer, action);
			}
		});
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#finishAction()
	 */
	@Override
	public void finishAction() {
		if (deviceRecovererHandler != null)
			XBeePluginUI.getStandardDisplay()
					.syncExec(new Runnable() {

						@Override
						public void run() {
							deviceRecovererHandler.finishAction();
							// Cleared on the display thread after finishAction, which returns the
							// routing to this object's own monitor.
							deviceRecovererHandler = null;
						}
					});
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
		if (fwDialog == null)
			return;

		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				// The dialog is marked finished on the display thread before this thread starts
				// waiting.
				fwDialog.setFinished();
			}
		});
		
		try {
			// Holding the dialog's lock is required for wait, which blocks until some code
			// notifies the dialog object; an interrupt ends the wait silently.
			synchronized (fwDialog) {
				fwDialog.wait();
			}
		} catch (InterruptedException e) {
			// Ignore.
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#beginTask(java.lang.String, int)
	 */
	@Override
	public void beginTask(final String taskName, final int totalWork) {
		// During a recovery action, the handler forwards to its own captured monitor without going
		// through syncExec.
		if (deviceRecovererHandler != null)
			deviceRecovererHandler.beginTask(taskName, totalWork);
		else {
			if (monitor != null) {
				XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
					
					/*
					 * (non-Javadoc)
					 * @see java.lang.Runnable#run()
					 */
					@Override
					public void run() {
						// A task with one of the four listed names and a known total selects
						// animation 5, while any other name or a totalWork of -1 selects 3.
						if (fwDialog != null) {
							if ((taskName.equals("Updating XBee radio firmware...")
									|| taskName.equals("Updating cellular modem firmware...")
									|| taskName.equals("Updating cellular modem firmware over USB...")
									|| taskName.equals("Updating XBee bootloader..."))
									&& totalWork != -1)
								fwDialog.setAnimation(5);
							else
								fwDialog.setAnimation(3);
						}
						// Both branches pass totalWork unchanged; -1 equals
						// IProgressMonitor.UNKNOWN, which gives an indeterminate bar.
						monitor.beginTask(taskName, totalWork == -1 ? -1 : totalWork);
					}
				});
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#subTask(java.lang.String)
	 */
	@Override
	public void subTask(final String subTaskName) {
		if (deviceRecovererHandler != null)
			deviceRecovererHandler.subTask(subTaskName);
		else {
			// With no monitor, the subtask is printed to standard output without a newline.
			if (monitor != null) {
				XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
					
					/*
					 * (non-Javadoc)
					 * @see java.lang.Runnable#run()
					 */
					@Override
					public void run() {
						monitor.subTask(subTaskName);
					}
				});
			}
			else
				System.out.print("- " + subTaskName + "... ");
		}
			
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#isCanceled()
	 */
	@Override
	public boolean isCanceled() {
		// During an action only the handler decides, so a cancel on this object's monitor is
		// ignored then.
		if (deviceRecovererHandler != null)
			return deviceRecovererHandler.isCanceled();
		if (monitor != null && monitor.isCanceled())
			return true;
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#worked(int)
	 */
	@Override
	public void worked(final int work) {
		if (deviceRecovererHandler != null)
			deviceRecovererHandler.worked(work);
		else {
			// Ticks are dropped when there is neither a handler nor a monitor.
			if (monitor != null) {
				XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						monitor.worked(work);
					}
				});
			}
		}
			}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#done()
	 */
	@Override
	public void done() {
		if (deviceRecovererHandler != null)
			deviceRecovererHandler.done();
		else {
			if (monitor != null) {
				// Unlike the other monitor calls here, done is called directly on the current
				// thread, not through syncExec.
				monitor.done();
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#addLogLine(java.lang.String)
	 */
	@Override
	public void addLogLine(final String text) {
		// Log lines are dropped when no dialog was given.
		if (fwDialog != null) {
			XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
				
				/*
				 * (non-Javadoc)
				 * @see java.lang.Runnable#run()
				 */
				@Override
				public void run() {
					fwDialog.addLogLine(text);
				}
			});
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#addLogText(java.lang.String)
	 */
	@Override
	public void addLogText(final String text) {
		// Text is dropped when no dialog was given, and otherwise it is appended on the display
		// thread.
		if (fwDialog != null) {
			XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
				
				/*
				 * (non-Javadoc)
				 * @see java.lang.Runnable#run()
				 */
				@Override
				public void run() {
					fwDialog.addLogText(text);
				}
			});
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#monitorWorked(int)
	 */
	@Override
	public void monitorWorked(int work) {
		// An alias for worked, following the same routing.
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
