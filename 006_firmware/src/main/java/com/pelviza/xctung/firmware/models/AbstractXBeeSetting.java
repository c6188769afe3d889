package com.pelviza.xctung.firmware.models;

import com.pelviza.xctung.firmware.listeners.ISettingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of the settings of a firmware. A setting is either an AT setting,
 * identified by its AT command, or a buffer setting, identified by its location
 * and size in the configuration buffer. It keeps, for each network, the current
 * (edited) value and the value read from or written to the XBee.
 */
public abstract class AbstractXBeeSetting implements Cloneable {

	// Variables.
	/** Control type: 0 number, 1 combo, 2 no control, 3 text, 4 button. */
	protected int type;
	protected String atCommand;
	protected String name;
	protected String description;
	protected String defaultValue;
	protected int numNetworks;
	/** Current value of each network, index = network - 1. */
	protected List<String> currentValues;
	/** XBee value of each network, index = network - 1. */
	protected List<String> xbeeValues;
	protected String validationErrorMessage;

	private XBeeCategory parentCategory;
	private XBeeFirmware ownerFirmware;
	private boolean bufferSetting;
	private int bufferLocation;
	private int bytesNumber;
	private boolean visible = true;
	private boolean selected;
	private boolean customDefault;
	private String cloudElementName;
	private String cloudElementGroup;
	private boolean isState;
	private ArrayList<ISettingListener> listeners = new ArrayList<ISettingListener>();

	/**
	 * Class constructor. Instantiates a new AT setting with the given parameters.
	 * 
	 * @param atCommand AT command of the setting ({@code null} for buttons).
	 * @param name Name of the setting.
	 * @param description Description of the setting.
	 * @param defaultValue Default value of the setting ({@code null} is taken as empty).
	 * @param parentCategory Category of the setting, may be {@code null}.
	 * @param ownerFirmware Firmware of the setting, may be {@code null}.
	 * @param numNetworks Number of networks the setting holds values for.
	 */
	public AbstractXBeeSetting(String atCommand, String name, String description, String defaultValue,
			XBeeCategory parentCategory, XBeeFirmware ownerFirmware, int numNetworks) {
		this.atCommand = atCommand;
		this.name = name;
		this.description = description;
		// A missing default is kept as empty text: subclasses read it right after this constructor.
		this.defaultValue = defaultValue == null ? "" : defaultValue;
		this.parentCategory = parentCategory;
		this.ownerFirmware = ownerFirmware;
		this.numNetworks = numNetworks < 1 ? 1 : numNetworks;
		currentValues = new ArrayList<String>();
		xbeeValues = new ArrayList<String>();
		for (int i = 0; i < this.numNetworks; i++) {
			currentValues.add(this.defaultValue);
			xbeeValues.add(this.defaultValue);
		}
	}

	/**
	 * Class constructor. Instantiates a new buffer setting (a setting without
	 * AT command) with the given parameters.
	 * 
	 * @param name Name of the setting.
	 * @param description Description of the setting.
	 * @param defaultValue Default value of the setting.
	 * @param parentCategory Category of the setting, may be {@code null}.
	 * @param ownerFirmware Firmware of the setting, may be {@code null}.
	 * @param numNetworks Number of networks the setting holds values for.
	 */
	public AbstractXBeeSetting(String name, String description, String defaultValue,
			XBeeCategory parentCategory, XBeeFirmware ownerFirmware, int numNetworks) {
		this(null, name, description, defaultValue, parentCategory, ownerFirmware, numNetworks);
		bufferSetting = true;
	}

	/**
	 * Validates the current value of the first network.
	 * 
	 * @return {@code true} if the value is valid, {@code false} otherwise.
	 * 
	 * @see #getValidationErrorMessage()
	 */
	public abstract boolean validateSetting();

	/**
	 * Validates the current value of the given network.
	 * 
	 * @param network Network number (1 based).
	 * 
	 * @return {@code true} if the value is valid, {@code false} otherwise.
	 * 
	 * @see #getValidationErrorMessage()
	 */
	public abstract boolean validateSetting(int network);

	/**
	 * Returns the AT command of the setting.
	 * 
	 * @return The AT command, {@code null} for buttons and buffer settings.
	 */
	public String getATCommand() {
		return atCommand;
	}

	/**
	 * Returns the name of the setting.
	 * 
	 * @return The name of the setting.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the description of the setting.
	 * 
	 * @return The description of the setting.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the default value of the setting.
	 * 
	 * @return The default value of the setting.
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Returns the control type of the setting: 0 number, 1 combo, 2 no control,
	 * 3 text, 4 button.
	 * 
	 * @return The control type.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Returns the current value of the first network.
	 * 
	 * @return The current value.
	 */
	public String getCurrentValue() {
		return getCurrentValue(1);
	}

	/**
	 * Returns the current value of the given network.
	 * 
	 * @param network Network number (1 based).
	 * 
	 * @return The current value of the network.
	 */
	public String getCurrentValue(int network) {
		return currentValues.get(network - 1);
	}

	/**
	 * Sets the current value of the first network.
	 * 
	 * @param value The new current value.
	 */
	public void setCurrentValue(String value) {
		setCurrentValue(value, 1);
	}

	/**
	 * Sets the current value of the given network and notifies the setting
	 * listeners with the new value and the previous one.
	 * 
	 * @param value The new current value.
	 * @param network Network number (1 based).
	 */
	public void setCurrentValue(String value, int network) {
		String backup = currentValues.set(network - 1, value);
		for (int i = 0; i < listeners.size(); i++)
			listeners.get(i).valueChanged(this, i, value, backup);
	}

	/**
	 * Returns the XBee value of the first network.
	 * 
	 * @return The value read from or written to the XBee.
	 */
	public String getXBeeValue() {
		return getXBeeValue(1);
	}

	/**
	 * Returns the XBee value of the given network.
	 * 
	 * @param network Network number (1 based).
	 * 
	 * @return The value read from or written to the XBee.
	 */
	public String getXBeeValue(int network) {
		return xbeeValues.get(network - 1);
	}

	/**
	 * Sets the XBee value of the first network.
	 * 
	 * @param value The value read from or written to the XBee.
	 */
	public void setXBeeValue(String value) {
		setXBeeValue(value, 1);
	}

	/**
	 * Sets the XBee value of the given network.
	 * 
	 * @param value The value read from or written to the XBee.
	 * @param network Network number (1 based).
	 */
	public void setXBeeValue(String value, int network) {
		xbeeValues.set(network - 1, value);
	}

	/**
	 * Returns the number of networks the setting holds values for.
	 * 
	 * @return The number of networks.
	 */
	public int getNumberOfNetworks() {
		return numNetworks;
	}

	/**
	 * Returns whether the setting holds values for more than one network.
	 * 
	 * @return {@code true} if the setting supports several networks.
	 */
	public boolean supportsMultipleNetworks() {
		return numNetworks > 1;
	}

	/**
	 * Returns whether this is a buffer setting (no AT command, a location in
	 * the configuration buffer).
	 * 
	 * @return {@code true} for buffer settings, {@code false} otherwise.
	 */
	public boolean isBufferSetting() {
		return bufferSetting;
	}

	/**
	 * Returns the location of the setting in the configuration buffer.
	 * 
	 * @return The buffer location.
	 */
	public int getBufferLocation() {
		return bufferLocation;
	}

	/**
	 * Sets the location of the setting in the configuration buffer.
	 * 
	 * @param bufferLocation The buffer location.
	 */
	public void setBufferLocation(int bufferLocation) {
		this.bufferLocation = bufferLocation;
	}

	/**
	 * Returns the number of bytes of the setting in the configuration buffer.
	 * 
	 * @return The number of bytes.
	 */
	public int getBytesNumber() {
		return bytesNumber;
	}

	/**
	 * Sets the number of bytes of the setting in the configuration buffer.
	 * 
	 * @param bytesNumber The number of bytes.
	 */
	public void setBytesNumber(int bytesNumber) {
		this.bytesNumber = bytesNumber;
	}

	/**
	 * Returns whether the setting is visible.
	 * 
	 * @return {@code true} if the setting is visible, {@code false} otherwise.
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Sets whether the setting is visible.
	 * 
	 * @param visible {@code true} to show the setting, {@code false} otherwise.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Returns whether the setting is selected.
	 * 
	 * @return {@code true} if the setting is selected, {@code false} otherwise.
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Sets whether the setting is selected.
	 * 
	 * @param selected {@code true} to select the setting, {@code false} otherwise.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Returns whether the setting value is a custom default.
	 * 
	 * @return {@code true} if the value is a custom default, {@code false} otherwise.
	 */
	public boolean isCustomDefault() {
		return customDefault;
	}

	/**
	 * Sets whether the setting value is a custom default.
	 * 
	 * @param customDefault {@code true} if the value is a custom default.
	 */
	public void setCustomDefault(boolean customDefault) {
		this.customDefault = customDefault;
	}

	/**
	 * Returns the message of the last failed validation.
	 * 
	 * @return The validation error message, {@code null} if the last validation passed.
	 */
	public String getValidationErrorMessage() {
		return validationErrorMessage;
	}

	/**
	 * Returns the firmware this setting belongs to.
	 * 
	 * @return The owner firmware.
	 */
	public XBeeFirmware getOwnerFirmware() {
		return ownerFirmware;
	}

	/**
	 * Returns the category this setting belongs to.
	 * 
	 * @return The parent category.
	 */
	public XBeeCategory getParentCategory() {
		return parentCategory;
	}

	/**
	 * Sets the cloud element name of the setting.
	 * 
	 * @param cloudElementName The cloud element name.
	 */
	public void setCloudElementName(String cloudElementName) {
		this.cloudElementName = cloudElementName;
	}

	/**
	 * Sets the cloud element group of the setting.
	 * 
	 * @param cloudElementGroup The cloud element group.
	 */
	public void setCloudElementGroup(String cloudElementGroup) {
		this.cloudElementGroup = cloudElementGroup;
	}

	/**
	 * Sets whether the setting is a cloud state.
	 * 
	 * @param isState {@code true} if the setting is a state.
	 */
	public void setIsState(boolean isState) {
		this.isState = isState;
	}

	/**
	 * Adds a listener notified when the current value changes.
	 * 
	 * @param listener The listener to add.
	 */
	public void addSettingListener(ISettingListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Removes a listener added with {@link #addSettingListener(ISettingListener)}.
	 * 
	 * @param listener The listener to remove.
	 */
	public void removeSettingListener(ISettingListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Returns a copy of this setting that belongs to the given category and
	 * firmware, with its own value lists and no listeners.
	 * 
	 * @param parentCategory The category of the clone.
	 * @param ownerFirmware The firmware of the clone.
	 * 
	 * @return The cloned setting.
	 * 
	 * @throws CloneNotSupportedException If the setting can't be cloned.
	 */
	public AbstractXBeeSetting cloneSetting(XBeeCategory parentCategory, XBeeFirmware ownerFirmware)
			throws CloneNotSupportedException {
		AbstractXBeeSetting setting = (AbstractXBeeSetting)clone();
		setting.parentCategory = parentCategory;
		setting.ownerFirmware = ownerFirmware;
		setting.currentValues = new ArrayList<String>(currentValues);
		setting.xbeeValues = new ArrayList<String>(xbeeValues);
		setting.listeners = new ArrayList<ISettingListener>();
		return setting;
	}
}
