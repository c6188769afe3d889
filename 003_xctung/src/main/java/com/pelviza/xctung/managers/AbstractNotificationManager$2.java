package com.pelviza.xctung.managers;

import com.pelviza.xctung.IStatusBarListener;

/**
 * Passes status bar visibility to the dialog while it is open; registered on display and removed
 * on dispose.
 */
class AbstractNotificationManager$2
		implements IStatusBarListener {
	private AbstractNotificationManager manager;

	AbstractNotificationManager$2(AbstractNotificationManager paramAbstractNotificationManager) {
		this.manager = paramAbstractNotificationManager;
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
