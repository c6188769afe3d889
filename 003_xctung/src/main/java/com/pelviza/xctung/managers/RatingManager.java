package com.pelviza.xctung.managers;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.dialogs.AbstractNotificationDialog;
import com.pelviza.xctung.dialogs.RatingDialog;

/**
 * Asks the user, once the remaining time stored in the general preferences
 * has elapsed, to rate the application.
 */
public class RatingManager extends AbstractNotificationManager {

	// Constants.
	private static final long NOTIFICATION_INTERVAL = 2 * 60 * 60 * 1000; // 2 hours.

	@Override
	protected long getRemainingTimePreference() {
		return XctungPlugin.getDefault().getGeneralPreferencesManager().getRatingRemainingTime();
	}

	@Override
	protected void setRemaingTimePreference(long remainingTime) {
		XctungPlugin.getDefault().getGeneralPreferencesManager().setRatingRemainingTime(remainingTime);
	}

	@Override
	protected long getNotificationInterval() {
		return NOTIFICATION_INTERVAL;
	}

	@Override
	protected AbstractNotificationDialog createNotificationDialog() {
		return new RatingDialog(getParentShell());
	}

	/**
	 * Logs the rating given by the user, if any.
	 */
	@Override
	protected void executePostNotificationAction() {
		int rating = ((RatingDialog) dialog).getRating();
		if (rating > 0)
			XctungPlugin.logInfo(XctungPlugin.PLUGIN_ID, "Application rated with " + rating + " stars.", null);
	}
}
