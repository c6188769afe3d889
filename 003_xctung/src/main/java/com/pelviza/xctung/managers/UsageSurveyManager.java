package com.pelviza.xctung.managers;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.dialogs.AbstractNotificationDialog;
import com.pelviza.xctung.dialogs.OpenSurveyDialog;

/**
 * Offers the usage survey once the remaining time stored in the general
 * preferences has elapsed. The survey itself is opened by the dialog.
 */
public class UsageSurveyManager extends AbstractNotificationManager {

	// Constants.
	private static final long NOTIFICATION_INTERVAL = 2 * 60 * 60 * 1000; // 2 hours.

	@Override
	protected long getRemainingTimePreference() {
		return XctungPlugin.getDefault().getGeneralPreferencesManager().getSurveyRemainingTime();
	}

	@Override
	protected void setRemaingTimePreference(long remainingTime) {
		XctungPlugin.getDefault().getGeneralPreferencesManager().setSurveyRemainingTime(remainingTime);
	}

	@Override
	protected long getNotificationInterval() {
		return NOTIFICATION_INTERVAL;
	}

	@Override
	protected AbstractNotificationDialog createNotificationDialog() {
		return new OpenSurveyDialog(getParentShell());
	}

	@Override
	protected void executePostNotificationAction() {
		// The survey is opened by the dialog's Yes button.
	}
}
