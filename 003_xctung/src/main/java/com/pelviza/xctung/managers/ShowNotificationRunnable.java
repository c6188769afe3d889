/*
 * Runs on the UI thread when a notification timer fires. If another notification is already
 * showing, it retries one interval later. Otherwise it marks a notification as displayed, passes
 * the status bar state to the dialog, registers for status bar changes and opens the dialog.
 */
package com.pelviza.xctung.managers;

import com.pelviza.xctung.XctungPlugin;

class ShowNotificationRunnable
		implements Runnable {
	private NotificationTimerTask task;

	ShowNotificationRunnable(NotificationTimerTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		if (XctungPlugin.getDefault().isNoficationDisplayed()) {
			this.task.manager.nextTime = (System.currentTimeMillis()
					+ this.task.manager.getNotificationInterval());
			this.task.manager.scheduleNextExecution();
		} else {
			// Ensure no other notification is displayed.
			XctungPlugin.getDefault().setNotifiactionDisplayed(true);
			this.task.manager.dialog.setStatusBarShowing(XctungPlugin.getDefault().isStatusBarShowing());
			XctungPlugin.getDefault()
					.registerStatusBarListener(this.task.manager.statusBarListener);

			this.task.manager.dialog.open();
			// The dispose listener is added only after open(), because that is when the dialog's
			// shell is available.
			this.task.manager.dialog.getShell().addDisposeListener(this.task.manager.disposeListener);
		}
	}
}
