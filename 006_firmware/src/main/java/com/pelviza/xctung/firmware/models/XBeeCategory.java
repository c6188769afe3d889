package com.pelviza.xctung.firmware.models;

import java.util.ArrayList;

/**
 * Class defining a category of settings of a firmware. A category holds
 * settings and sub-categories.
 */
public class XBeeCategory implements Cloneable {

	// Variables.
	private String name;
	private String description;
	private XBeeCategory parentCategory;
	private XBeeFirmware ownerFirmware;
	private ArrayList<AbstractXBeeSetting> settings = new ArrayList<AbstractXBeeSetting>();
	private ArrayList<XBeeCategory> categories = new ArrayList<XBeeCategory>();
	private boolean visible = true;
	private boolean expanded = false;

	/**
	 * Class constructor. Instantiates a new {@code XBeeCategory} with the given
	 * parameters.
	 * 
	 * @param name Name of the category.
	 * @param description Description of the category.
	 * @param parentCategory Parent category, {@code null} for a root category.
	 * @param ownerFirmware The firmware this category belongs to.
	 */
	public XBeeCategory(String name, String description, XBeeCategory parentCategory, XBeeFirmware ownerFirmware) {
		this.name = name;
		this.description = description;
		this.parentCategory = parentCategory;
		this.ownerFirmware = ownerFirmware;
	}

	/**
	 * Returns the name of the category.
	 * 
	 * @return The name of the category.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the description of the category.
	 * 
	 * @return The description of the category.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the parent category.
	 * 
	 * @return The parent category, {@code null} for a root category.
	 */
	public XBeeCategory getParentCategory() {
		return parentCategory;
	}

	/**
	 * Returns the firmware this category belongs to.
	 * 
	 * @return The owner firmware.
	 */
	public XBeeFirmware getOwnerFirmware() {
		return ownerFirmware;
	}

	/**
	 * Returns the settings of this category (not those of its sub-categories).
	 * 
	 * @return The list of settings, never {@code null}.
	 */
	public ArrayList<AbstractXBeeSetting> getSettings() {
		return settings;
	}

	/**
	 * Sets the settings of this category.
	 * 
	 * @param settings The list of settings.
	 */
	public void setSettings(ArrayList<AbstractXBeeSetting> settings) {
		this.settings = settings;
	}

	/**
	 * Adds a setting to this category.
	 * 
	 * @param setting The setting to add.
	 */
	public void addSetting(AbstractXBeeSetting setting) {
		settings.add(setting);
	}

	/**
	 * Returns the sub-categories of this category.
	 * 
	 * @return The list of sub-categories, never {@code null}.
	 */
	public ArrayList<XBeeCategory> getCategories() {
		return categories;
	}

	/**
	 * Sets the sub-categories of this category.
	 * 
	 * @param categories The list of sub-categories.
	 */
	public void setCategories(ArrayList<XBeeCategory> categories) {
		this.categories = categories;
	}

	/**
	 * Adds a sub-category to this category.
	 * 
	 * @param category The sub-category to add.
	 */
	public void addCategory(XBeeCategory category) {
		categories.add(category);
	}

	/**
	 * Returns whether the category is visible.
	 * 
	 * @return {@code true} if the category is visible, {@code false} otherwise.
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Sets whether the category is visible.
	 * 
	 * @param visible {@code true} to show the category, {@code false} otherwise.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Returns whether the category is expanded in the settings view.
	 * 
	 * @return {@code true} if the category is expanded, {@code false} otherwise.
	 */
	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Sets whether the category is expanded in the settings view.
	 * 
	 * @param expanded {@code true} if the category is expanded, {@code false} otherwise.
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/**
	 * Returns a deep copy of this category: its settings and sub-categories are
	 * cloned too, and belong to the given parent and firmware.
	 * 
	 * @param parentCategory The parent category of the clone.
	 * @param ownerFirmware The owner firmware of the clone.
	 * 
	 * @return The cloned category.
	 * 
	 * @throws CloneNotSupportedException If a setting can't be cloned.
	 */
	public XBeeCategory cloneCategory(XBeeCategory parentCategory, XBeeFirmware ownerFirmware)
			throws CloneNotSupportedException {
		XBeeCategory category = (XBeeCategory)clone();
		category.parentCategory = parentCategory;
		category.ownerFirmware = ownerFirmware;
		category.settings = new ArrayList<AbstractXBeeSetting>();
		for (AbstractXBeeSetting setting : settings)
			category.settings.add(setting.cloneSetting(category, ownerFirmware));
		category.categories = new ArrayList<XBeeCategory>();
		for (XBeeCategory subCategory : categories)
			category.categories.add(subCategory.cloneCategory(category, ownerFirmware));
		return category;
	}
}
