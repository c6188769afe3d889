package com.pelviza.xctung.xbee.models.port;

import java.util.HashMap;

/**
 * Enumeration class with the different flow control modes.
 */
public enum FlowControl {
	
	NONE(0, "None"),
	/**
	 * Values are mode codes, not a sequence: 0, 3 and 12. getValue returns these codes, and the
	 * label is for display only.
	 */
	HARDWARE(3, "Hardware"),
	SOFTWARE(12, "Xon/Xoff");
	
	private int value;
	private String label;
	
	// HashTable with the different flow control modes who is the key.
	private static HashMap byValue = new HashMap();
	
	// Populates the different flow control modes Hashtable.
	static {
        // Keyed by the boxed code. A duplicate code would make the later constant replace the
        // earlier one in the map.
        for(FlowControl b : values())
            byValue.put(b.value, b);
    }
	
	/**
	 * Class constructor. Instantiates a new {@link FlowControl} with the given
	 * parameters.
	 * 
	 * @param value The mode value.
	 * @param label The label (value).
	 */
	FlowControl(int value, String label) {
		this.value = value;
		this.label = label;
	}
	
	/**
     * Returns the value of the flow control mode.
     * 
     * @return int The value of the flow control mode.
     */
    public final int getValue() {
    	return value;
    }
    
	/**
    * Returns the label of the {@code FlowControl}.
    * 
    * @return String The label of the FlowControl.
    */
    public final String getLabel() {
    	return label;
    }

    /** 
     * Returns the label of the {@code FlowControl}.
     * 
     * @return String The label of the FlowControl.
     */
	@Override
	public final String toString() {
		return label;
	}

	/**
	 * Returns the label of the {@code FlowControl}, the form kept in lists and
	 * preferences.
	 * 
	 * @return String The label of the FlowControl.
	 */
	public final String toElement() {
		return label;
	}

}
