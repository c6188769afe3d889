package com.pelviza.xctung.ui.preferences;

import com.pelviza.xbee.models.SerialPortInterface;
import com.pelviza.xctung.managers.AbstractNotificationManager;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Typed access to the general preferences (guard time, command mode
 * character, serial library, file system path) and to the times kept by the
 * notification managers, over one {@code IPreferenceStore}.
 */
public class GeneralPreferencesManager {

	// Constants.
	public static final String PREF_GUARD_TIME = "generalGuardTime";
	public static final String PREF_COMMAND_MODE_CHAR = "generalCommandModeChar";
	public static final String PREF_SERIAL_INTERFACE = "generalSerialInterface";
	public static final String PREF_FILESYSTEM_PATH = "generalFilesystemPath";
	public static final String PREF_SERIAL_ERROR_OCCURRED = "serialErrorOccurred";
	public static final String PREF_JVM_VERIFICATION_DATE = "jvmVerificationDate";
	public static final String PREF_RATING_REMAINING_TIME = "ratingRemainingTime";
	public static final String PREF_SURVEY_REMAINING_TIME = "surveyRemainingTime";

	public static final int DEFAULT_GUARD_TIME = 1000; // 1 second.
	public static final String DEFAULT_COMMAND_MODE_CHAR = "+";
	public static final String DEFAULT_SERIAL_INTERFACE = SerialPortInterface.SERIALIO.getName();
	public static final long DEFAULT_RATING_REMAINING_TIME = 30 * 60 * 1000; // 30 minutes.
	public static final long DEFAULT_SURVEY_REMAINING_TIME = 45 * 60 * 1000; // 45 minutes.

	// Variables.
	private IPreferenceStore store;

	/**
	 * Class constructor. Instantiates a new {@code GeneralPreferencesManager}
	 * using the specified preferences store, and registers the defaults.
	 * 
	 * @param store The preferences store.
	 */
	public GeneralPreferencesManager(IPreferenceStore store) {
		this.store = store;
		store.setDefault(PREF_GUARD_TIME, DEFAULT_GUARD_TIME);
		store.setDefault(PREF_COMMAND_MODE_CHAR, DEFAULT_COMMAND_MODE_CHAR);
		store.setDefault(PREF_SERIAL_INTERFACE, DEFAULT_SERIAL_INTERFACE);
		store.setDefault(PREF_FILESYSTEM_PATH, System.getProperty("user.home"));
		store.setDefault(PREF_SERIAL_ERROR_OCCURRED, false);
		store.setDefault(PREF_JVM_VERIFICATION_DATE, 0L);
		store.setDefault(PREF_RATING_REMAINING_TIME, DEFAULT_RATING_REMAINING_TIME);
		store.setDefault(PREF_SURVEY_REMAINING_TIME, DEFAULT_SURVEY_REMAINING_TIME);
	}

	/**
	 * Returns the guard time, in milliseconds.
	 */
	public int getGeneralGuardTimePreference() {
		return store.getInt(PREF_GUARD_TIME);
	}

	/**
	 * Returns the default guard time, in milliseconds.
	 */
	public int getDefaultGeneralGuardTimePreference() {
		return store.getDefaultInt(PREF_GUARD_TIME);
	}

	/**
	 * Sets the guard time, in milliseconds.
	 */
	public void setGeneralGuardTimePreference(int guardTime) {
		store.setValue(PREF_GUARD_TIME, guardTime);
	}

	/**
	 * Returns the command mode character.
	 */
	public String getGeneralCommandModeCharPreference() {
		return store.getString(PREF_COMMAND_MODE_CHAR);
	}

	/**
	 * Returns the default command mode character.
	 */
	public String getDefaultGeneralCommandModeCharPreference() {
		return store.getDefaultString(PREF_COMMAND_MODE_CHAR);
	}

	/**
	 * Sets the command mode character.
	 */
	public void setGeneralCommandModeCharPreference(String commandChar) {
		store.setValue(PREF_COMMAND_MODE_CHAR, commandChar);
	}

	/**
	 * Returns the name of the serial library ({@link SerialPortInterface}).
	 */
	public String getGeneralSerialInterfacePreference() {
		return store.getString(PREF_SERIAL_INTERFACE);
	}

	/**
	 * Returns the name of the default serial library.
	 */
	public String getDefaultGeneralSerialInterfacePreference() {
		return store.getDefaultString(PREF_SERIAL_INTERFACE);
	}

	/**
	 * Sets the name of the serial library.
	 */
	public void setGeneralSerialInterfacePreference(String serialInterface) {
		store.setValue(PREF_SERIAL_INTERFACE, serialInterface);
	}

	/**
	 * Returns the local directory last used by the file system manager.
	 */
	public String getGeneralFilesystemPathPreference() {
		return store.getString(PREF_FILESYSTEM_PATH);
	}

	/**
	 * Returns the default local directory of the file system manager.
	 */
	public String getDefaultGeneralFilesystemPathPreference() {
		return store.getDefaultString(PREF_FILESYSTEM_PATH);
	}

	/**
	 * Sets the local directory of the file system manager.
	 */
	public void setGeneralFilesystemPath(String path) {
		store.setValue(PREF_FILESYSTEM_PATH, path);
	}

	/**
	 * Returns whether the serial ports were being listed when the JVM last
	 * stopped.
	 */
	public boolean getSerialErrorOcurredPreference() {
		return store.getBoolean(PREF_SERIAL_ERROR_OCCURRED);
	}

	/**
	 * Returns the default value of the serial error flag.
	 */
	public boolean getDefaultSerialErrorOcurredPreference() {
		return store.getDefaultBoolean(PREF_SERIAL_ERROR_OCCURRED);
	}

	/**
	 * Sets the serial error flag.
	 */
	public void setSerialErrorOcurredPreference(boolean occurred) {
		store.setValue(PREF_SERIAL_ERROR_OCCURRED, occurred);
	}

	/**
	 * Returns the time (milliseconds since the epoch) of the last check for
	 * JVM crash logs.
	 */
	public long getJVMVerificationDatePreference() {
		return store.getLong(PREF_JVM_VERIFICATION_DATE);
	}

	/**
	 * Sets the time of the last check for JVM crash logs.
	 */
	public void setJVMVerificationDatePreference(long date) {
		store.setValue(PREF_JVM_VERIFICATION_DATE, date);
	}

	/**
	 * Returns the time left until the rating is asked, in milliseconds.
	 * 
	 * @see AbstractNotificationManager#REMAINING_TIME_NEVER
	 * @see AbstractNotificationManager#REMAINING_TIME_NEXT_VERSION
	 */
	public long getRatingRemainingTime() {
		return store.getLong(PREF_RATING_REMAINING_TIME);
	}

	/**
	 * Sets the time left until the rating is asked, in milliseconds.
	 */
	public void setRatingRemainingTime(long remainingTime) {
		store.setValue(PREF_RATING_REMAINING_TIME, remainingTime);
	}

	/**
	 * Returns the time left until the usage survey is offered, in milliseconds.
	 * 
	 * @see AbstractNotificationManager#REMAINING_TIME_NEVER
	 * @see AbstractNotificationManager#REMAINING_TIME_NEXT_VERSION
	 */
	public long getSurveyRemainingTime() {
		return store.getLong(PREF_SURVEY_REMAINING_TIME);
	}

	/**
	 * Sets the time left until the usage survey is offered, in milliseconds.
	 */
	public void setSurveyRemainingTime(long remainingTime) {
		store.setValue(PREF_SURVEY_REMAINING_TIME, remainingTime);
	}
}
