package com.pelviza.xctung.ui.framesgenerator.models;

import java.util.ArrayList;

/**
 * Model class that represents a parameter of an API frame.
 * 
 */
public class FramesGeneratorAPIParameter {

	// Constants.
	public static final int CONTROL_BYTES = 0;
	/**
	 * The parser reads control types as plain integers from control_type and accepts any integer,
	 * not only these constants.
	 */
	public static final int CONTROL_COMBO = 1;
	public static final int CONTROL_TEXT = 2;
	public static final int CONTROL_TEXT_NULL_TERMINATED = 3;
	public static final int CONTROL_EMBEDDED_FRAME = 4;
	public static final int CONTROL_PHONE_NUMBER = 5;
	public static final int CONTROL_IP_V4 = 6;
	public static final int CONTROL_IP_V6 = 7;
	
	// Variables.
	private boolean optional = false;
	/**
	 * These are the same defaults the parser uses when the optional and enabled elements are
	 * absent.
	 */
	private boolean enabled = true;
	private String name;
	private String description;
	private String defaultValue;
	// Field items.
	private ArrayList items;
	// Applicable parameter hardware versions and protocols.
	private ArrayList applicableHwVersions;
	/**
	 * These stay null when there is no applies_to element or it lists nothing usable, because the
	 * parser never sets an empty list.
	 */
	private ArrayList applicableProtocols;
	
	//
	// The following are configuration fields for the parameter.
	private int controlType;
	/**
	 * The parser leaves bytesMin at -999 when bytes_min is absent. A bytesMax of 65535 marks a
	 * flexible-size parameter, which the parser then resets to the bytes remaining in the frame.
	 */
	private int bytesMin;
	private int bytesMax;
	/**
	 * The parser sets this to 1 when bytes_length is absent.
	 */
	private int bytesLength;
	
	/**
	 * Class constructor.
	 * 
	 * @param name Name of the parameter.
	 * @param controlType Control type of this parameter.
	 * @param description Description of this parameter.
	 */
	public FramesGeneratorAPIParameter(String name, int controlType, String description) {
		this.name = name;
		this.controlType = controlType;
		this.description = description;
	}
	
	/**
	 * This method tells if the parameter is optional.
	 * 
	 * @return <code>true</code> if the parameter is optional, <code>false</code> otherwise.
	 */
	public boolean isOptional() {
		return optional;
	}
	
	/**
	 * Sets the optional status of this parameter.
	 * 
	 * @param optional <code>true</code> to make the parameter optional, <code>false</code> otherwise.
	 */
	public void setOptional(boolean optional) {
		this.optional = optional;
	}
	
	/**
	 * Returns whether this parameter is enabled.
	 * 
	 * @return <code>true</code> if the parameter is enabled, <code>false</code> otherwise.
	 */
	public boolean isEnabled() {
		return this.enabled;
	}
	
	/**
	 * Sets the enabled status of this parameter.
	 * 
	 * @param enabled <code>true</code> to enable the parameter, <code>false</code> otherwise.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Gets the parameter items, in case this parameter is of combo type.
	 * 
	 * @return The parameter items, in case this parameter is of combo type.
	 */
	public ArrayList getItems() {
		// This is null unless the items element had at least one item.
		return items;
	}
	
	/**
	 * Sets the parameter items, in case of combo parameter.
	 * 
	 * @param items The parameter items, in case of combo parameter.
	 */
	public void setItems(ArrayList items) {
		this.items = items;
	}
	
	/**
	 * Gets the name of this parameter.
	 * 
	 * @return The name of this parameter.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Gets the description of this parameter.
	 * 
	 * @return The description of this parameter.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Gets the control type of this parameter.
	 * 
	 * @return The control type of this parameter.
	 */
	public int getControlType() {
		return controlType;
	}
	
	/**
	 * Gets the minimum number of bytes for this parameter.
	 * 
	 * @return The minimum number of bytes for this parameter.
	 */
	public int getBytesMin() {
		return bytesMin;
	}
	
	/**
	 * Sets the minimum number of bytes for this parameter.
	 * 
	 * @param bytesMin The minimum number of bytes for this parameter.
	 */
	public void setBytesMin(int bytesMin) {
		this.bytesMin = bytesMin;
	}
	
	/**
	 * Gets the maximum number of bytes for this parameter.
	 * 
	 * @return The maximum number of bytes for this parameter.
	 */
	public int getBytesMax() {
		return bytesMax;
	}
	
	/**
	 * Sets the maximum number of bytes for this parameter.
	 * 
	 * @param bytesMax The maximum number of bytes for this parameter.
	 */
	public void setBytesMax(int bytesMax) {
		this.bytesMax = bytesMax;
	}
	
	/**
	 * Gets the bytes length of this parameter.
	 * 
	 * @return The bytes length of this parameter.
	 */
	public int getBytesLength() {
		return bytesLength;
	}
	
	/**
	 * Sets the bytes length of this parameter.
	 * 
	 * @param bytesLength The bytes length of this parameter.
	 */
	public void setBytesLength(int bytesLength) {
		this.bytesLength = bytesLength;
	}
	
	/**
	 * Returns the default value of this parameter.
	 * 
	 * @return The default value of this parameter.
	 */
	public String getDefaultValue() {
		return defaultValue;
	}
	
	/**
	 * Sets the default value of this parameter.
	 * 
	 * @param defaultValue The default value as Strings.
	 */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	/**
	 * Returns the applicable hardware versions of this parameter.
	 * 
	 * @return The applicable hardware versions of this parameter.
	 * 
	 * @see HardwareVersionEnum
	 */
	public ArrayList getApplicableHwVersions() {
		return applicableHwVersions;
	}
	
	/**
	 * Sets the applicable hardware versions of this parameter.
	 * 
	 * @param applicableHwVersions The applicable hardware versions of this parameter.
	 * 
	 * @see HardwareVersionEnum
	 */
	public void setApplicableHwVersions(ArrayList applicableHwVersions) {
		this.applicableHwVersions = applicableHwVersions;
	}
	
	/**
	 * Returns the applicable protocols of this parameter.
	 * 
	 * @return The applicable protocols of this parameter.
	 */
	public ArrayList getApplicableProtocols() {
		return applicableProtocols;
	}
	
	/**
	 * Sets the applicable protocols of this parameter.
	 * 
	 * @param applicableProtocols The applicable protocols of this parameter.
	 */
	public void setApplicableProtocols(ArrayList applicableProtocols) {
		this.applicableProtocols = applicableProtocols;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// equals compares names through this string.
		return name;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof FramesGeneratorAPIParameter))
			return false;
		FramesGeneratorAPIParameter f = (FramesGeneratorAPIParameter)obj;
		// Compares the name and both applicability lists, where null equals only null.
		// Description, control type, byte sizes and default value are not compared, so parameters
		// that differ only in those fields count as duplicates.
		return f.toString().equals(toString()) && 
			   (f.getApplicableHwVersions() == null && getApplicableHwVersions() == null || 
			    f.getApplicableHwVersions() != null && f.getApplicableHwVersions().equals(getApplicableHwVersions())) &&
			   (f.getApplicableProtocols() == null && getApplicableProtocols() == null || 
			    f.getApplicableProtocols() != null && f.getApplicableProtocols().equals(getApplicableProtocols()));
	}
}
