package com.pelviza.xctung.managers;

import com.pelviza.xctung.XctungPlugin;

import java.util.TimerTask;

/**
 * Fires on the Timer's background thread. UI work is handed to the display thread, and syncExec
 * blocks until it finishes.
 */
class AbstractNotificationManager$3
		extends TimerTask {
	AbstractNotificationManager manager;

	AbstractNotificationManager$3(AbstractNotificationManager paramAbstractNotificationManager) {
		this.manager = paramAbstractNotificationManager;
	}

	@Override
	public void run() {
		XctungPlugin.getStandardDisplay().syncExec(new AbstractNotificationManager$3$1(this));
	}
}
