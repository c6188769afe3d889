package com.pelviza.xctung.firmware.models;

/**
 * Class defining a vendor specific setting for a particular category, as an AT
 * command that displays as a button in User Interfaces but does not send any
 * command to the XBee.
 */
public class XBeeSettingButton extends AbstractXBeeSetting {

	/** Number of the function that will be called when pressing this button */
	private int functionNumber;

	/**
	 * Class constructor. Instantiates a new XBee setting for a button with the
	 * given arguments.
	 * 
	 * @param atCommand
	 *            Parameter AT command for this setting. Useful for some places
	 *            where getters do not use label, but AT commands.
	 * @param label
	 *            Label or name of this setting.
	 * @param category
	 *            Category to which this setting belongs.
	 * @param ownerFirmware
	 *            The firmware for which this setting is applicable.
	 */
	public XBeeSettingButton(String atCommand, String label, XBeeCategory category, XBeeFirmware ownerFirmware) {
		// The AT command is passed as the id, with no default value or description, and a single
		// network.
		this(null, atCommand, label, null, category, ownerFirmware, 1);
	}
	
	/**
	 * Class constructor. Instantiates a new XBee setting for a button with the
	 * given arguments.
	 * 
	 * @param atCommand
	 *            Parameter AT command for this setting. Useful for some places
	 *            where getters do not use label, but AT commands.
	 * @param label
	 *            Label or name of this setting.
	 * @param category
	 *            Category to which this setting belongs.
	 * @param ownerFirmware
	 *            The firmware for which this setting is applicable.
	 * @param numNetworks
	 * 			  Number of networks that this button setting has to hold and handle.
	 */
	public XBeeSettingButton(String atCommand, String label, XBeeCategory category, XBeeFirmware ownerFirmware, int numNetworks) {
		// This is the same as the four-argument form, but with a caller-chosen network count.
		this(null, atCommand, label, null, category, ownerFirmware, numNetworks);
	}

	/**
	 * Class constructor. Instantiates a new XBee setting for a button with the
	 * given arguments.
	 * 
	 * @param id
	 *            ID of this setting (unique for the whole firmware).
	 * @param label
	 *            Label or name of this setting.
	 * @param defaultValue
	 *            Default value this setting should have.
	 * @param description
	 *            Full description for this setting.
	 * @param category
	 *            Category to which this setting belongs.
	 * @param ownerFirmware
	 *            The firmware for which this setting is applicable.
	 */
	public XBeeSettingButton(String id, String label, String defaultValue, String description,
			XBeeCategory category, XBeeFirmware ownerFirmware) {
		this(id, label, defaultValue, description, category, ownerFirmware, 1);
	}
	
	/**
	 * Class constructor. Instantiates a new XBee setting for a button with the
	 * given arguments.
	 * 
	 * @param id
	 *            ID of this setting (unique for the whole firmware).
	 * @param label
	 *            Label or name of this setting.
	 * @param defaultValue
	 *            Default value this setting should have.
	 * @param description
	 *            Full description for this setting.
	 * @param category
	 *            Category to which this setting belongs.
	 * @param ownerFirmware
	 *            The firmware for which this setting is applicable.
	 * @param numNetworks
	 * 			  Number of networks that this button setting has to hold and handle.
	 */
	public XBeeSettingButton(String id, String label, String defaultValue, String description,
			XBeeCategory category, XBeeFirmware ownerFirmware, int numNetworks) {
		super(id, label, defaultValue, description, category, ownerFirmware, numNetworks);
		// The type code 4 marks a button. In these files, 0 is number, 1 is combo and 2 is
		// no-control.
		type = 4;
	}

	/**
	 * Returns the number of function of this setting.
	 * 
	 * @return The function number.
	 */
	public int getFunctionNumber() {
		// The value is 0 until setFunctionNumber is called. No constructor sets it.
		return functionNumber;
	}

	/**
	 * Sets the function number of this setting.
	 * 
	 * @param functionNumber
	 *            The function number.
	 */
	public void setFunctionNumber(int functionNumber) {
		this.functionNumber = functionNumber;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.firmware.models.AbstractXBeeSetting#validateSetting()
	 */
	@Override
	public boolean validateSetting() {
		// This validates the base network, number 1.
		return validateSetting(1);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.firmware.models.AbstractXBeeSetting#validateSetting(int)
	 */
	@Override
	public boolean validateSetting(int network) {
		// A button sends no value to the XBee, so every network is valid. The message is cleared
		// so that an earlier error is not shown again.
		validationErrorMessage = null;
		return true;
	}

}
