/*
 * Forwards status bar shown and hidden events to the manager's dialog. It is registered while a
 * notification is open and unregistered when the dialog's shell is disposed.
 */
package com.pelviza.xctung.managers;

import com.pelviza.xctung.IStatusBarListener;

class NotificationStatusBarListener
		implements IStatusBarListener {
	private AbstractNotificationManager manager;

	NotificationStatusBarListener(AbstractNotificationManager manager) {
		this.manager = manager;
	}

	@Override
	public void statusBarShown() {
		this.manager.dialog.setStatusBarShowing(true);
	}

	@Override
	public void statusBarHidden() {
		this.manager.dialog.setStatusBarShowing(false);
	}
}
