/*
 * Fires on the Timer's thread at the manager's nextTime and passes the display work to the UI
 * thread through syncExec.
 */
package com.pelviza.xctung.managers;

import com.pelviza.xctung.XctungPlugin;

import java.util.TimerTask;

class NotificationTimerTask
		extends TimerTask {
	AbstractNotificationManager manager;

	NotificationTimerTask(AbstractNotificationManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		XctungPlugin.getStandardDisplay().syncExec(new ShowNotificationRunnable(this));
	}
}
