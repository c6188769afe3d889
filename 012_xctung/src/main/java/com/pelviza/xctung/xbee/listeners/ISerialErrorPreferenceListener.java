package com.pelviza.xctung.xbee.listeners;

/**
 * Interface to be implemented in order to manage the serial error preference.
 */
public interface ISerialErrorPreferenceListener {

	/**
	 * @return The default serial error occurred preference.
	 */
	public boolean getDefaultSerialErrorOccurredPreference();
	
	/**
	 * @return The serial error occurred preference.
	 */
	public boolean getSerialErrorOccurredPreference();

	/**
	 * Set the serial error occurred preference.
	 * 
	 * @param value The value to set.
	 */
	public void setSerialErrorOccurredPreference(boolean value);

}
