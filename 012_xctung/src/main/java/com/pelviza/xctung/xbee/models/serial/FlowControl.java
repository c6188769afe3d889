package com.pelviza.xctung.xbee.models.serial;

import java.util.HashMap;

/**
 * Flow control modes keyed by a numeric value. The values 0, 3 and 12 are not contiguous, so look
 * them up with get rather than by ordinal.
 */
public enum FlowControl {

	NONE(0, "None"),
	HARDWARE(3, "Hardware"),
	SOFTWARE(12, "Xon/Xoff"),
	;

	private int value;
	private String description;
	
	private static HashMap<Integer, FlowControl> lookupTable = new HashMap<Integer, FlowControl>();

	static {
        for (FlowControl fc : values()) {
        	lookupTable.put(fc.getValue(), fc);
        }
	}
	
	
	private FlowControl(int value, String description) {
		this.value = value;
		this.description = description;
	}
	
	/**
	 * Returns the value of the flow control mode.
	 * 
	 * @return The value of the flow control mode.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Returns the description of the flow control mode.
	 * 
	 * @return The description of the flow control mode.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Returns the {@code FlowControl} enum value corresponding to the given id.
	 * 
	 * @param id The id of the flow control mode to get.
	 * 
	 * @return The {@code FlowControl} enum value corresponding to the given id, {@code null} if not found.
	 */
	public static FlowControl get(int id) {
		for (FlowControl fc : FlowControl.values()) {
			if (fc.getValue() == id)
				return fc;
		}
		// Unlike Baudrate.getByIndex there is no default: an unknown id returns null, so callers
		// must check the result.
		return null;
	}

	@Override
	public String toString() {
		return getDescription();
	}
	
}
