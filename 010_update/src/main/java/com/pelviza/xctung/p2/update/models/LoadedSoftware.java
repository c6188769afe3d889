/*
 * Holds two lists, radio firmware entries and bootloader names as strings, that callers read and
 * replace through getters and setters. The getters return the stored lists themselves, so changes
 * made through them change this object.
 */
package com.pelviza.xctung.p2.update.models;

import com.pelviza.xctung.firmware.models.XBeeFirmware;

import java.util.ArrayList;

public class LoadedSoftware {

	/**
	 * Both lists start empty, not null. A getter returns null only after its setter is given null.
	 */
	private ArrayList<XBeeFirmware> loadedFirmware = new ArrayList<XBeeFirmware>();
	private ArrayList<String> loadedBootloaders = new ArrayList<String>();

	public ArrayList<XBeeFirmware> getLoadedFirmware() {
		return loadedFirmware;
	}

	public ArrayList<String> getLoadedBootloaders() {
		return loadedBootloaders;
	}

	public void setLoadedFirmware(ArrayList<XBeeFirmware> loadedFirmware) {
		this.loadedFirmware = loadedFirmware;
	}

	public void setLoadedBootloaders(ArrayList<String> loadedBootloaders) {
		this.loadedBootloaders = loadedBootloaders;
	}

}
