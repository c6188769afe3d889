package com.pelviza.xctung.ui.configuration.functions;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.models.XBeeFirmware;

/**
 * A special function offered by a button setting of the configuration view
 * (see {@link XctuSpecialFunction}): a name, a description, the caption of
 * its button and the action it runs on the selected device.
 */
public abstract class AbstractSpecialFunction {

	// Variables.
	private final String name;
	private final String description;

	/**
	 * Class constructor. Instantiates a special function with the given name
	 * and description.
	 * 
	 * @param name The name of the function.
	 * @param description The description of the function.
	 */
	protected AbstractSpecialFunction(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/**
	 * Returns the name of the function.
	 * 
	 * @return The name of the function.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the description of the function.
	 * 
	 * @return The description of the function.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the caption of the button that runs the function.
	 * 
	 * @return The button caption.
	 */
	public abstract String getButtonCaption();

	/**
	 * Runs the function.
	 * 
	 * @param device The selected device, {@code null} in the firmware explorer.
	 * @param firmware The firmware loaded in the settings view.
	 */
	public abstract void runFunction(XBeeDevice device, XBeeFirmware firmware);

	/**
	 * Returns whether the function can run in the firmware explorer, where no
	 * device is selected.
	 * 
	 * @return {@code true} if it works without a device.
	 */
	public abstract boolean worksInFirmwareExplorer();
}
