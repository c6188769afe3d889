package com.pelviza.xctung.firmware.models;

import com.pelviza.xctung.firmware.listeners.ISettingListener;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class that contains all information related to settings dependencies.
 *
 */
public class SettingDependency {
	
	private String name;
	private AbstractXBeeSetting setting;
	/**
	 * Keeps insertion order, so validation, listener registration and the requirements string all
	 * visit names in the order they were added.
	 */
	private Map<String, String> requirements = new LinkedHashMap<String, String>();
	private XBeeFirmware firmware;
	
	/**
	 * Holds at most one listener. While it is set, registerDependenciesListener refuses any other
	 * instance.
	 */
	private ISettingListener dependenciesListener = null;
		
	/**
	 * Class constructor. Instantiates a new {@code SettingDependency} object with
	 * the given parameters.
	 *
	 * @param name - Setting requirement name (AT command name).
	 * @param setting - {@code Setting} that has this requirement.
	 */
	public SettingDependency(String name, AbstractXBeeSetting setting) {
		this.name = name;
		this.setting = setting;
		// Required setting names are looked up in this firmware. A null setting here throws before
		// any field is usable.
		this.firmware = setting.getOwnerFirmware();
	}
	
	/**
	 * Returns the name of the setting requirement.
	 * 
	 * @return Setting requirement name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the dependant setting.
	 * 
	 * @return Setting element.
	 */
	public AbstractXBeeSetting getSetting() {
		return setting;
	}
	
	/**
	 * Adds the given requirement setting to this dependency.
	 *
	 * @param settingName - Name of the setting required.
	 * @param requiredValue - Value of {@code settingName} to accept.
	 */
	public void addRequirement(String settingName, String requiredValue) {
		// Null names or values are dropped, so the map never holds nulls.
		if (settingName == null || requiredValue == null)
			return;
		
		// The first value given for a name wins, and later calls for the same name are ignored.
		requirements.putIfAbsent(settingName, requiredValue);
	}
	
	/**
	 * Removes the requirement related to the given setting from this dependency.
	 * 
	 * @param settingName - Name of the setting.
	 * 
	 * @return The removed settings Value if it was present in the mapping, {@code null} otherwise.
	 */
	public String removeRequirement(String settingName) {
		if (settingName == null)
			return null;
		String value = requirements.remove(settingName);
		// The listener is detached only when the name was present, the setting resolves and a
		// listener is registered.
		if (value != null) {
			AbstractXBeeSetting setting = getFirmwareSetting(settingName);
			if (setting != null && dependenciesListener != null)
				// Unregister the listener.
				setting.removeSettingListener(dependenciesListener);
		}
		
		return value;
	}
	
	/**
	 * Registers the given setting listener as dependencies listener,
	 * used to notify when the {@code XBeeSetting} this dependencies object belongs to has changed.
	 * 
	 * @param dependenciesListener - The listener to be registered.
	 * 
	 * @return {@code true} if the listener was added successfully, {@code false} otherwise.
	 * 
	 * @see ISettingListener
	 */
	protected boolean registerDependenciesListener(ISettingListener dependenciesListener) {
		if (this.dependenciesListener != null) {
			// Registering the same instance again returns true with no effect. A different
			// instance returns false until unregisterDependenciesListener runs.
			if (this.dependenciesListener == dependenciesListener)
				return true;
			else
				return false;
		}
		
		this.dependenciesListener = dependenciesListener;
		// Register the dependencies listener to all the requirement settings.
		for (String reqSet : requirements.keySet()) {
			AbstractXBeeSetting setting = getFirmwareSetting(reqSet);
			// Names that the firmware can't resolve are skipped. They get no listener, and
			// validate ignores them.
			if (setting == null)
				continue;
			setting.addSettingListener(dependenciesListener);
		}
			
		return true;
	}
	
	/**
	 * Unregister the setting listener previously registered as dependencies listener.
	 * 
	 * @see ISettingListener
	 */
	protected void unregisterDependenciesListener() {
		if (dependenciesListener == null)
			return;
		
		// Unregister the dependencies listener from all the requirement settings.
		for (String req : requirements.keySet()) {
			AbstractXBeeSetting setting = getFirmwareSetting(req);
			if (setting == null)
				continue;
			setting.removeSettingListener(dependenciesListener);
		}
		// Cleared only after the loop, because the loop still needs the instance in order to
		// detach it.
		dependenciesListener = null;
	}
	
	/**
	 * Validates all the requirements in this dependency.
	 *
	 * @return {@code true} if the setting is enabled, {@code false} otherwise.
	 */
	public boolean validate() {
		// Check this setting is not dependant on any other setting.
		if (requirements.isEmpty())
			return true;
		
		// Check current values of the required settings.
		for (String reqSet : requirements.keySet()) {
			AbstractXBeeSetting setting = getFirmwareSetting(reqSet);
			// An unresolved required setting never blocks validation. Only settings that resolve
			// are compared.
			if (setting == null)
				continue;
			String reqVal = requirements.get(reqSet);
			String curVal = setting.getCurrentValue();
			if (reqVal == null) {
				if (curVal != null)
					return false;
			} else if (!reqVal.equals(curVal))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Asks for the requirements.
	 * 
	 * @param separator - Separator for the dependencies string.
	 * 
	 * @return Names of the required settings joined by the separator.
	 */
	protected String getRequirementsString(String separator) {
		if (requirements.isEmpty())
			return "";
		
		String sep;
		// Use the default separator when none is given.
		if (separator != null)
			sep = separator;
		else {
			sep = ", ";
		}
		
		StringBuffer buffer = new StringBuffer();
		for (String key : requirements.keySet()) {
			buffer.append(key).append(sep);
		}
		
		// Drops the trailing separator. For example, keys A and B with ", " build "A, B, ", and
		// removing 2 chars gives "A, B".
		return buffer.substring(0, buffer.length() - sep.length());
	}
	
	private AbstractXBeeSetting getFirmwareSetting(String settingName) {
		if (settingName == null || firmware == null)
			return null;

		return firmware.getAtSetting(settingName);
	}
	
	/**
	 * Clones the current dependency to the given firmware.
	 * 
	 * @param firmware - The dependency's new owner.
	 * 
	 * @return Dependency clone.
	 */
	protected SettingDependency cloneDependency(XBeeFirmware firmware) { 
		// The clone keeps the same setting and only switches the firmware used for lookups. No
		// listener is carried over.
		SettingDependency dep = new SettingDependency(name, setting);
		dep.firmware = firmware;
		for (String key : requirements.keySet())
			dep.addRequirement(key, requirements.get(key));
		return dep;
	}
}
