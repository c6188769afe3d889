package com.pelviza.xctung.firmware.models;

import java.util.ArrayList;

/**
 * Class defining individual settings that can be applied to an XBee in order
 * to make that XBee part of the network, depending on the XBee profile.
 * 
 * The class holds a generic AT command and a value for that AT
 * command. The AT command will be specified when setting up the profile. The
 * value will be changed depending on what the user selects.
 */
public class XBeeProfileSetting {

	/** Whether this ATSetting uses the XB's or DM's defaults. True => Yes, default is XBee's or DM's default, else use the value explicitly defined */
	private boolean customDevault = false;

	/** Acceptable XB AT command for the setting defined by this XBProfileSetting */
	private String atCommand = null;

	/** The parameter (setting's value) for the AT command defined by this XBProfileSetting */
	private ArrayList<String> values = null;
	
	/**
	 * Class constructor. Instantiates a new profile setting with the provided
	 * parameters.
	 * 
	 * @param atCommand
	 *            The AT command for this setting.
	 */
	public XBeeProfileSetting(String atCommand) {
		// The value is null rather than absent, so the list still gets one entry and
		// getNumberOfNetworks() returns 1, not 0.
		this(atCommand, null, false);
	}
	
	/**
	 * Class constructor. Instantiates a new profile setting with the provided
	 * parameters.
	 * 
	 * @param atCommand
	 *            The AT command for this setting.
	 * @param value The parameter (setting's value) for the AT command defined by this XBProfileSetting".
	 */
	public XBeeProfileSetting(String atCommand, String value) {
		this(atCommand, value, false);
	}
	
	/**
	 * Class constructor. Instantiates a new profile setting with the provided
	 * parameters.
	 * 
	 * @param atCommand
	 *            The AT command for this setting.
	 * @param customDevault Whether this ATSetting uses the XB's or DM's defaults.
	 */
	public XBeeProfileSetting(String atCommand, boolean customDevault) {
		this(atCommand, null, customDevault);
	}
	
	/**
	 * Class constructor. Instantiates a new profile setting with the provided
	 * parameters.
	 * 
	 * @param atCommand
	 *            The AT command for this setting.
	 * @param value The parameter (setting's value) for the AT command defined by this XBProfileSetting".
	 * @param customDefault Whether this ATSetting uses the XB's or DM's defaults. True => Yes, default is XBee's, else use the value explicitly defined.
	 */
	public XBeeProfileSetting(String atCommand, String value, boolean customDefault) {
		this.atCommand = atCommand;
		this.customDevault = customDefault;
		
		// The list always starts with exactly one entry, possibly null. Index 0 is the base
		// network, so getValue() never sees an empty list from the constructors shown.
		values = new ArrayList<String>();
		values.add(value);
	}

	/**
	 * Returns whether this setting uses the XB's or DM's defaults.
	 * 
	 * @return Whether this setting uses the XB's or DM's defaults.
	 */
	public boolean isCustomDevault() {
		return customDevault;
	}
	
	/**
	 * Sets the nature of the default for this ATSetting. Whether to use the XB's or DM's defaults, or to use custom values.
	 * 
	 * @param custom Whether to use the X's or DM's defaults. True => Yes, default is XBee's, else use a custom value.
	 */
	public void setCustomDevault(boolean custom) {
		this.customDevault = custom;
	}
	
	/**
	 * Returns the AT command for this setting.
	 * 
	 * @return the AT command for this setting.
	 */
	public String getATCommand() {
		return atCommand;
	}

	/**
	 * Sets the parameter (setting's value) for the AT command defined by this
	 * XBProfileSetting.
	 * 
	 * @param value
	 *            The value of this setting.
	 */
	public void setValue(String value) {
		// Only the base network's slot is replaced. Entries for other networks are left alone.
		if(values.size() > 0)
			values.set(0, value);
		else
			values.add(value);
	}
	
	/**
	 * Sets the parameter (setting's value) for the AT command defined by this
	 * XBProfileSetting.
	 * 
	 * @param value
	 *            The value of this setting.
	 * @param networkNumber
	 * 			  The number representing the network for which this value applies.
	 */
	public void setValue(String value, int networkNumber) {
		// Network numbers are 1-based and 0 is treated as the base network. Both setValue and
		// getValue map 0 to 1 the same way.
		if(networkNumber == 0) networkNumber = 1;
		
		// Gaps are padded with null so that index (networkNumber - 1) lines up. For example, with
		// size 1 and networkNumber 4, nulls go in at indexes 1 and 2, the value goes in at 3, and
		// the size becomes 4.
		if(networkNumber > values.size()) {
			for(int i = values.size(); i < (networkNumber - 1); i++) {
				values.add(null);
			}
			values.add(value);
		} else {
			values.set(networkNumber - 1, value);
		}

	}

	/**
	 * Returns the parameter (setting's value) for the AT command defined by
	 * this XBProfileSetting.
	 * 
	 * @return The value of this setting for the base network.
	 */
	public String getValue() {
		return values.size() > 0 ? values.get(0) : null;
	}
	
	/**
	 * Returns the parameter (setting's value) for the AT command defined by
	 * this XBProfileSetting.
	 * 
	 * @return The value of this setting for the specified network.
	 */
	public String getValue(int networkNumber) {
		if(networkNumber == 0) networkNumber = 1;
		
		if(values.size() == 0)
			return null;
		
		if(networkNumber <= values.size()) {
			return values.get(networkNumber - 1);
		} else {
			// A network past the end falls back to the base value. A null placeholder inside the
			// list is returned as null, not replaced by the base value.
			return values.get(0); // default to value of the base network
		}
	}
	
	/**
	 * Returns the number of repeater networks that this setting holds values for.
	 * ATTENTION: Includes the base (first) network.
	 * 
	 * @return The number of repeater networks that this setting holds values for.
	 */
	public int getNumberOfNetworks() {
		// The count includes the base network and any null placeholders added by setValue.
		return values.size();
	}
}
