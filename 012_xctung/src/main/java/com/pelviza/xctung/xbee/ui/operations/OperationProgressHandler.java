/*
 * Routes operation progress events to an Eclipse progress monitor and an optional
 * UpdateFirmwareDialog, running UI work on the display thread through syncExec. Between
 * startAction and finishAction a DeviceRecovererHandler is active, and progress and cancel queries
 * go to it instead of this handler's own monitor. finishUpdate marks the dialog finished and then
 * blocks the calling thread until the dialog notifies on itself. Log output reaches only the
 * dialog and is dropped when there is none.
 */
package com.pelviza.xctung.xbee.ui.operations;

import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.operations.DeviceRecoverer;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.dialogs.UpdateFirmwareDialog;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This class handles all progress events.
 * 
 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener
 */
public class OperationProgressHandler implements IOperationProgressListener {
	/**
	 * Null when the monitor constructor received null; each use checks for that.
	 */
	protected IProgressMonitor monitor;
	/**
	 * Stays null when built from a monitor, which disables animations, log output and the
	 * finishUpdate wait.
	 */
	private UpdateFirmwareDialog fwDialog;
	/**
	 * Non-null only between startAction and finishAction.
	 */
	private DeviceRecovererHandler deviceRecovererHandler;

	/**
	 * Class constructor. Creates a {@code OperationProgressHandler} object with the given progress
	 * monitor.
	 * 
	 * @param monitor The {@code IProgressMonitor} to create the handler from.
	 */
	public OperationProgressHandler(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	/**
	 * Class constructor. Instantiates a new {@code OperationProgressHandler} object based on the 
	 * given firmware update dialog.
	 * 
	 * @param fwDialog The firmware update dialog.
	 */
	public OperationProgressHandler(UpdateFirmwareDialog fwDialog) {
		this.fwDialog = fwDialog;
		// Progress from this handler drives the dialog's own monitor.
		this.monitor = fwDialog.getProgressMonitor();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#startProgress(java.lang.String, boolean)
	 */
	@Override
	public void startProgress(final String title, final boolean cancelable) {
		// Progress dialogs are shown only during a recovery action; otherwise the call is ignored.
		if (deviceRecovererHandler != null) {
			// The handler's own syncExec then runs on the display thread, where SWT runs a
			// syncExec runnable at once instead of queuing it.
			XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					deviceRecovererHandler.startProgress(title, cancelable);
				}
			});
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#finishProgress()
	 */
	@Override
	public void finishProgress() {
		if (deviceRecovererHandler != null) {
			XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					deviceRecovererHandler.finishProgress();
				}
			});
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#startAction(com.pelviza.xctung.xbee.operations.DeviceRecoverer, int)
	 */
	@Override
	public void startAction(final DeviceRecoverer deviceRecoverer, final int action) {
		// Assigned before the UI call, so progress calls made from here on already route to the
		// recovery handler.
		deviceRecovererHandler = new DeviceRecovererHandler();
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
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
		if (deviceRecovererHandler != null) {
			XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					deviceRecovererHandler.finishAction();
					// Cleared only after the recovery dialog is closed, so routing returns to this
					// handler's monitor from then on.
					deviceRecovererHandler = null;
				}
			});
		}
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
		if (fwDialog == null)
			return;

		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				fwDialog.setFinished();
			}
		});

		// Wait until the dialog notifies this thread.
		try {
			// wait requires holding the dialog's lock; the thread resumes when the dialog calls
			// notify on itself, and an interrupt also ends the wait silently.
			synchronized (fwDialog) {
				fwDialog.wait();
			}
		} catch (InterruptedException e) {
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#beginTask(java.lang.String, int)
	 */
	@Override
	public void beginTask(final String taskName, final int ticks) {
		if (deviceRecovererHandler != null) {
			deviceRecovererHandler.beginTask(taskName, ticks);
		} else if (monitor != null) {
			XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					if (fwDialog != null) {
						// Firmware writing tasks with a known tick count get animation 5; for
						// example, "Updating XBee bootloader..." with 100 ticks selects 5, while
						// the same name with -1 ticks selects 3.
						if ((taskName.equals("Updating XBee radio firmware...")
								|| taskName.equals("Updating cellular modem firmware...") 
								|| taskName.equals("Updating XBee bootloader..."))
								&& ticks != -1) 
							fwDialog.setAnimation(5);
						else
							fwDialog.setAnimation(3);
					}
					monitor.beginTask(taskName, ticks == -1 ? -1 : ticks);
				}
			});
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#subTask(java.lang.String)
	 */
	@Override
	public void subTask(final String subTaskName) {
		if (deviceRecovererHandler != null) {
			deviceRecovererHandler.subTask(subTaskName);
		} else if (monitor != null) {
			XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					monitor.subTask(subTaskName);
				}
			});
		} else {
			// Without monitor or recovery handler the step goes to the console, with no line break
			// so later text continues on the same line.
			System.out.print("- " + subTaskName + "... ");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#isCanceled()
	 */
	@Override
	public boolean isCanceled() {
		// During recovery only the reset dialog's cancel counts; this handler's monitor is not
		// consulted.
		if (deviceRecovererHandler != null)
			return deviceRecovererHandler.isCanceled();
		else if (monitor != null && monitor.isCanceled())
			return true;
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#worked(int)
	 */
	@Override
	public void worked(final int work) {
		if (deviceRecovererHandler != null) {
			deviceRecovererHandler.worked(work);
		} else if (monitor != null) {
			XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					monitor.worked(work);
				}
			});
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#done()
	 */
	@Override
	public void done() {
		if (deviceRecovererHandler != null) {
			deviceRecovererHandler.done();
		} else if (monitor != null) {
			// Unlike worked, this calls the monitor on the current thread without syncExec.
			monitor.done();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#addLogLine(java.lang.String)
	 */
	@Override
	public void addLogLine(final String line) {
		// With no dialog, log lines are dropped.
		if (fwDialog != null)
			XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					fwDialog.addLogLine(line);
				}
			});
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IOperationProgressListener#addLogText(java.lang.String)
	 */
	@Override
	public void addLogText(final String text) {
		if (fwDialog != null)
			XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					fwDialog.addLogText(text);
				}
			});
	}
}
