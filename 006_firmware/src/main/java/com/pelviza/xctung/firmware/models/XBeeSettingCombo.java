package com.pelviza.xctung.firmware.models;

import com.pelviza.xctung.firmware.utils.ParsingUtils;

import java.util.ArrayList;

/**
 * Class defining an AT setting for a particular category, which has a limited
 * set of possible values.
 * 
 * Selecting any if this possible values will result in the parent components
 * being updated to the selected value.
 */
public class XBeeSettingCombo extends AbstractXBeeSetting {

	/** Items that compose this combo. */
	private ArrayList<String> items = new ArrayList<String>();

	/**
	 * Class constructor. Instantiates a new XBee setting for a combo with the
	 * given arguments.
	 * 
	 * @param atCommand
	 *            Parameter AT command for this setting. Useful for some places
	 *            where getters do not use label, but AT commands.
	 * @param label
	 *            Label or name of this setting.
	 * @param defaultValue
	 *            Default value this setting should have.
	 * @param category
	 *            Category to which this setting belongs.
	 * @param ownerFirmware
	 *            The firmware for which this setting is applicable.
	 */
	public XBeeSettingCombo(String atCommand, String label, String defaultValue, 
			XBeeCategory category, XBeeFirmware ownerFirmware) {
		this(atCommand, label, defaultValue, category, ownerFirmware, 1);
	}
	
	/**
	 * Class constructor. Instantiates a new XBee setting for a combo with the
	 * given arguments.
	 * 
	 * @param atCommand
	 *            Parameter AT command for this setting. Useful for some places
	 *            where getters do not use label, but AT commands.
	 * @param label
	 *            Label or name of this setting.
	 * @param defaultValue
	 *            Default value this setting should have.
	 * @param category
	 *            Category to which this setting belongs.
	 * @param ownerFirmware
	 *            The firmware for which this setting is applicable.
	 * @param numNetworks
	 * 			  Number of networks that this combo setting has to hold and handle.
	 */
	public XBeeSettingCombo(String atCommand, String label, String defaultValue, 
			XBeeCategory category, XBeeFirmware ownerFirmware, int numNetworks) {
		// The prefix strip below calls toLowerCase on defaultValue, so it must be non-null once
		// the super constructor returns. Only the prefix is removed: "0x03" becomes "03", and
		// leading zeros are kept, unlike in XBeeSettingNumber.
		super(atCommand, label, defaultValue, category, ownerFirmware, numNetworks);
		type = 1;
		
		// Remove the '0x' / '0X' if present, and we just keep the hexadecimal number.
		if (this.defaultValue.toLowerCase().startsWith("0x")) 
			this.defaultValue = this.defaultValue.substring(2);
	}

	/**
	 * Class constructor. Instantiates a new XBee setting for a combo with the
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
	public XBeeSettingCombo(String id, String label, String defaultValue, String description,
			XBeeCategory category, XBeeFirmware ownerFirmware) {
		this(id, label, defaultValue, description, category, ownerFirmware, 1);
	}
	
	/**
	 * Class constructor. Instantiates a new XBee setting for a combo with the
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
	 * 			  Number of networks that this combo setting has to hold and handle.
	 */
	public XBeeSettingCombo(String id, String label, String defaultValue, String description,
			XBeeCategory category, XBeeFirmware ownerFirmware, int numNetworks) {
		super(id, label, defaultValue, description, category, ownerFirmware, numNetworks);
		// The type code 1 marks a combo. The prefix strip below follows the same non-null rule as
		// the other constructor.
		type = 1;
		
		// Remove the '0x' / '0X' if present, and we just keep the hexadecimal number.
		if (this.defaultValue.toLowerCase().startsWith("0x")) 
			this.defaultValue = this.defaultValue.substring(2);
	}

	/**
	 * Returns the list of items this combo has.
	 * 
	 * @return The list of items this combo has.
	 */
	public ArrayList<String> getItems() {
		// This returns the live list, so changes made by the caller change this combo's items.
		return items;
	}

	/**
	 * Sets the list of items for this combo.
	 * 
	 * @param items
	 *            The list of items for this combo.
	 */
	public void setItems(ArrayList<String> items) {
		// The list is stored by reference, not copied.
		this.items = items;
	}

	/**
	 * Adds an item to this combo.
	 * 
	 * @param item
	 *            Item to add.
	 */
	public void addItem(String item) {
		this.items.add(item);
	}

	/**
	 * Removes all items from this combo.
	 */
	public void clearItems() {
		this.items.clear();
	}
	
	/**
	 * Returns the default selected index, parsed from the hexadecimal default
	 * value. If the default value is not hexadecimal, the first index is used.
	 * 
	 * @return Default selected index.
	 */
	public int getDefaultSelectedIndex() {
		// A default that is not hexadecimal selects the first item.
		int index = 0;
		
		// Try using the default value of the setting.
		if (!ParsingUtils.isHexadecimal(defaultValue))
			return index;

		// The default value is read as a hex index. For example, "0A" after the prefix strip
		// selects index 10.
		index = ParsingUtils.hexStringToInt(defaultValue);

		return index;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.firmware.models.AbstractXBeeSetting#cloneSetting()
	 */
	@Override
	public AbstractXBeeSetting cloneSetting(XBeeCategory parentCategory, XBeeFirmware ownerFirmware)
			throws CloneNotSupportedException {
		// The items list is copied so that adding or clearing items on the clone does not change
		// the original. The String entries themselves are shared.
		XBeeSettingCombo setting = (XBeeSettingCombo)super.cloneSetting(parentCategory, ownerFirmware);
		
		ArrayList<String> items = new ArrayList<String>();
		items.addAll(this.items);
		setting.setItems(items);
		
		return setting;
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
		// A null current value means nothing has been selected yet.
		if (getCurrentValue(network) == null) {
			validationErrorMessage = "You must select one of the possible values.";
			return false;
		}
		
		// Only the hex form of the value is checked here. The value is not looked up among the
		// items.
		if (!ParsingUtils.isHexadecimal(getCurrentValue(network))) { // option in the current combo value
			validationErrorMessage = "Invalid selection value.";
			return false;
		}

		// Value is valid.
		validationErrorMessage = null;
		return true;
	}
}
