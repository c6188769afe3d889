package com.pelviza.xctung.xbee.models.port;

import java.util.HashMap;

/**
 * Enumeration class with the different parities.
 */
public enum Parity {
	
	/**
	 * Codes run from 0 to 4 in declaration order, so each equals the constant's ordinal.
	 * Reordering the constants would break that match.
	 */
	NONE(0, "None"),
	ODD(1, "Odd"),
	EVEN(2, "Even"),
	MARK(3, "Mark"),
	SPACE(4, "Space");
	
	private int value;
	private String label;
	
	// HashTable with the different parities who is the key.
	private static HashMap byValue = new HashMap();
	
	// Populates the different parities Hashtable.
	static {
        // Keyed by the boxed code. Codes must stay unique, or a later constant replaces an earlier
        // one.
        for(Parity b : values())
            byValue.put(b.value, b);
    }
	
	/**
	 * Class constructor. Instantiates a new {@link Parity} with the given
	 * parameters.
	 * 
	 * @param value The parity value.
	 * @param label The label (value).
	 */
	Parity(int value, String label) {
		this.value = value;
		this.label = label;
	}
	
	/**
     * Returns the value of the parity.
     * 
     * @return int The value of the parity.
     */
    public final int getValue() {
    	return value;
    }
    
	/**
    * Returns the label of the {@code Parity}.
    * 
    * @return String The label of the Parity.
    */
    public final String getLabel() {
    	return label;
    }

    /** 
     * Returns the label of the {@code Parity}.
     * 
     * @return String The label of the Parity.
     */
	@Override
	public final String toString() {
		return label;
	}

	/**
	 * Returns the label of the {@code Parity}, the form kept in lists and
	 * preferences.
	 * 
	 * @return String The label of the Parity.
	 */
	public final String toElement() {
		return label;
	}

}
