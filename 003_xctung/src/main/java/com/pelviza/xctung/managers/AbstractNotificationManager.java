package com.pelviza.xctung.managers;

import com.pelviza.xctung.IStatusBarListener;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.dialogs.AbstractNotificationDialog;

import java.util.Date;
import java.util.Timer;

import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows a notification dialog on a timer. Subclasses persist the remaining time so that stop() can
 * save it and start() can resume from it. The dialog field runs createNotificationDialog() during
 * construction, before subclass fields are assigned, so that method must not rely on them.
 */
public abstract class AbstractNotificationManager {
	/**
	 * start() treats any negative preference value as disabled, so both -1 and -2 stop scheduling.
	 */
	public static final long REMAINING_TIME_NEVER = -1;
	public static final long REMAINING_TIME_NEXT_VERSION = -2;

	// The dialog.
	protected AbstractNotificationDialog dialog = createNotificationDialog();
	
	// Timer and times.
	protected Timer timer;
	/**
	 * Absolute time in milliseconds of the next display; stop() turns it back into a remaining
	 * duration.
	 */
	protected long nextTime;
	
	/**
	 * Returns the remaining time for the next notification. If the value is -1,
	 * notifications are disabled and this notification WILL NOT EXECUTE.
	 * 
	 * @return Remaining time for next notification.
	 */
	protected abstract long getRemainingTimePreference();
	
	/**
	 * Sets the remaining time until the next notification execution. If the
	 * value is -1 notifications will be disabled and this notification WILL NOT
	 * EXECUTE again.
	 * 
	 * @param remainingTime Remaining time for next notification.
	 */
	protected abstract void setRemaingTimePreference(long remainingTime);
	
	/*
	 * Returns the interval in milliseconds after which the notification is
	 * scheduled again.
	 */
	protected abstract long getNotificationInterval();
	
	/**
	 * Creates the notification dialog (not shown yet).
	 * 
	 * @return The notification dialog.
	 */
	protected abstract AbstractNotificationDialog createNotificationDialog();
	
	/**
	 * Method to be executed after the notification has ended showing.
	 */
	protected abstract void executePostNotificationAction();
	
	/**
	 * Returns the shell the notification dialogs are pinned to: the active
	 * shell, else the first shell of the display (the main window while it is
	 * still being opened), else a new hidden shell.
	 * 
	 * @return The parent shell for the notification dialog.
	 */
	protected static Shell getParentShell() {
		Display display = XctungPlugin.getStandardDisplay();
		if (display.getActiveShell() != null)
			return display.getActiveShell();
		if (display.getShells().length > 0)
			return display.getShells()[0];
		return new Shell(display);
	}
	
	/**
	 * Starts the notification.
	 */
	public void start() {
		// Example: a preference of 60000 read at clock 1000 gives nextTime 61000.
		long timeLeft = getRemainingTimePreference();
		
		// Negative values -> Never
		if (timeLeft < 0)
			return;
		
		// Set the next execution time.
		nextTime = System.currentTimeMillis() + timeLeft;
		
		// Schedule the timer according to the times.
		scheduleNextExecution();
	}
	
	/**
	 * Stores the remaining time until the next notification (if a timer was
	 * started).
	 */
	public void stop() {
		// Without a started timer nextTime was never set, so the stored preference is left as it
		// is.
		if (timer == null)
			return;
		timer.cancel();
		long timeLeft = nextTime - System.currentTimeMillis();
		// A deadline that has already passed is not saved, so the previous preference stays.
		if (timeLeft > 0)
			setRemaingTimePreference(timeLeft);
	}
	
	/**
	 * Cancels the previous timer so only one notification is pending; a cancelled java.util.Timer
	 * cannot be reused, hence the new one.
	 */
	protected void scheduleNextExecution() {
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		// A Date already in the past makes the Timer run the task at once.
		timer.schedule(new NotificationTimerTask(this), new Date(nextTime));
	}
	
	// Reschedules or disables the notification once the dialog shell is disposed.
	DisposeListener disposeListener = new NotificationDisposeListener(this);
	
	// Keeps the dialog informed about the status bar visibility.
	IStatusBarListener statusBarListener = new NotificationStatusBarListener(this);
}
