package com.pelviza.xctung.xbee.models.port;

import java.util.HashMap;

/**
 * Enumeration class with the different data bits.
 */
public enum DataBits {
	
	DATA_7(7, "7"),
	DATA_8(8, "8");
	
	private int bits;
	private String label;
	
	// HashTable with the different data bits who is the key.
	private static HashMap byBits = new HashMap();
	
	// Populates the different data bits Hashtable.
	static {
        // Keyed by the boxed bit count, 7 or 8. Each count must stay unique, or the later constant
        // replaces the earlier one in the map.
        for(DataBits b : values())
            byBits.put(b.bits, b);
    }
	
	/**
	 * Class constructor. Instantiates a new {@link DataBits} with the given
	 * parameters.
	 * 
	 * @param bits The number of bits.
	 * @param label The label (value).
	 */
	DataBits(int bits, String label) {
		this.bits = bits;
		this.label = label;
	}
	
	/**
     * Returns the number of bits of the data bits.
     * 
     * @return int The number of bits of the data bits.
     */
    public final int getBits() {
    	return bits;
    }
    
	/**
    * Returns the label of the {@code DataBits}.
    * 
    * @return String The label of the DataBits.
    */
    public final String getLabel() {
    	return label;
    }

    /** 
     * Returns the label of the {@code DataBits}.
     * 
     * @return String The label of the DataBits.
     */
	@Override
	public final String toString() {
		// Because of this, a constant shows as "7" or "8" rather than as DATA_7 or DATA_8.
		return label;
	}

	/**
	 * Returns the label of the {@code DataBits}, the form kept in lists and
	 * preferences.
	 * 
	 * @return String The label of the DataBits.
	 */
	public final String toElement() {
		return label;
	}

}
