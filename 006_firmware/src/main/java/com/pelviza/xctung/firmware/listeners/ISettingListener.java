package com.pelviza.xctung.firmware.listeners;

import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;

/**
 * SettingDependency adds implementations to the settings it requires and removes them again, so
 * one listener can watch several settings.
 */
public interface ISettingListener {
	
	/**
	 * Called when the value of a setting has changed.
	 * 
	 * @param setting - Setting that has been updated.
	 * @param listenerId - ID of the listener.
	 * @param currentValue - Current value of the setting.
	 * @param backup - Backup value of the setting.
	 * 
	 */
	public void valueChanged(AbstractXBeeSetting setting, int listenerId, String currentValue, String backup);

}
