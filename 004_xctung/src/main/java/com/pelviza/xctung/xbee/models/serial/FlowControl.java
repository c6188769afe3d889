package com.pelviza.xctung.xbee.models.serial;

import java.util.HashMap;

/**
 * Lists the serial flow-control modes, each pairing an integer code with a display label. A static
 * block indexes every constant by its code in a map.
 */
public enum FlowControl {
	NONE		(0x00, "None"),
	HARDWARE	(0x03, "Hardware"),
	SOFTWARE	(0x0C, "Xon/Xoff"),
	;
	
	private int value;
	private String description;
	
	private FlowControl(int value, String description) {
		this.value = value;
		this.description = description;
	}

	public int getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}
	
	@Override
	public String toString() {
		// String conversion gives the label, for example "Xon/Xoff" for SOFTWARE, rather than the
		// constant name.
		return getDescription();
	}
	
	/**
	 * Hash map of the FlowControl according to their integer
	 * values for a fast look up.
	 */
	private static HashMap<Integer, FlowControl> lookupTable = new HashMap<Integer, FlowControl>();
	static {
		for(FlowControl flowControl : FlowControl.values()) {
		    lookupTable.put(flowControl.getValue(), flowControl);
		}
	}
}
