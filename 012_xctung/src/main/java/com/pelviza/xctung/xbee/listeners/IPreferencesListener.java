package com.pelviza.xctung.xbee.listeners;

/**
 * Encapsulate everything related to preferences manipulation.
 */
public interface IPreferencesListener {
	
	/**
	 * Each setting has a setter, a getter for the current value and a getter for its default
	 * value.
	 */
	public void setRemoteFWUpdateTimeoutPreference(int value);
	public int getDefaultRemoteFWUpdateTimeoutPreference();
	public int getRemoteFWUpdateTimeoutPreference();
	
	public void setModemFWUpdateTimeoutPreference(int value);
	public int getDefaultModemFWUpdateTimeoutPreference();
	public int getModemFWUpdateTimeoutPreference();
	
	public void setShowWarningModemFWUpdatePreference(boolean value);
	public boolean getShowWarningModemFWUpdatePreference();
	public boolean getDefaultShowWarningModemFWUpdatePreference();
	
	public int getDefaultModemInitPreference();
	public int getModemInitTimePreference();
	public void setModemInitTimePreference(int value);

	/**
	 * Returns the time in milliseconds to wait for the modem USB drivers
	 * after the modem resets in USB mode.
	 * 
	 * @return The time to wait for the modem USB drivers.
	 */
	public int getModemUsbDriversTimeout();

	/**
	 * This is the only setting here with no setter and no default getter.
	 */
	public boolean getXBeeAutoResetPreference();
	
}
