/*
 * Runs when the notification dialog's shell is disposed. It detaches the manager's listeners,
 * cancels the timer and clears the plugin's displayed flag. It then sets the next run from the
 * dialog's choice and finally calls the post-notification action.
 */
package com.pelviza.xctung.managers;

import com.pelviza.xctung.XctungPlugin;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

class NotificationDisposeListener
		implements DisposeListener {
	private AbstractNotificationManager manager;

	NotificationDisposeListener(AbstractNotificationManager manager) {
		this.manager = manager;
	}

	public void widgetDisposed(DisposeEvent e) {
		// Shell is disposed -> Remove all listeners.
		this.manager.dialog.getShell().removeDisposeListener(this.manager.disposeListener);
		XctungPlugin.getDefault().unregisterStatusBarListener(this.manager.statusBarListener);

		this.manager.timer.cancel();
		XctungPlugin.getDefault().setNotifiactionDisplayed(false);
		// "Show again" reschedules one interval from now. Otherwise the preference becomes -2
		// (next version) or -1 (never); both are negative, so start() skips them.
		if (this.manager.dialog.shouldShowAgain()) {
			this.manager.nextTime = (System.currentTimeMillis() + this.manager.getNotificationInterval());
			this.manager.scheduleNextExecution();
		} else if (this.manager.dialog.shouldShowInNextXCTUVersion()) {
			this.manager.setRemaingTimePreference(-2L);
		} else {
			this.manager.setRemaingTimePreference(-1L);
		}
		this.manager.executePostNotificationAction();
	}
}
