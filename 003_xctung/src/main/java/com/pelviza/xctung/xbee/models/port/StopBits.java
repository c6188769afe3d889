package com.pelviza.xctung.xbee.models.port;

import java.util.HashMap;

/**
 * Enumeration class with the different stop bits.
 */
public enum StopBits {
	
	SB_1(1, "1"),
	SB_2(2, "2"),
	/**
	 * 1.5 stop bits cannot be held in an int, so this constant uses the code 3. getBits returns 3
	 * here, not a bit count.
	 */
	SB_1_5(3, "1.5");
	
	private int bits;
	private String label;
	
	// HashTable with the different stop bits who is the key.
	private static HashMap byBits = new HashMap();
	
	// Populates the different stop bits Hashtable.
	static {
        // Keys are the boxed codes 1, 2 and 3, and they must stay unique.
        for(StopBits b : values())
            byBits.put(b.bits, b);
    }
	
	/**
	 * Class constructor. Instantiates a new {@link StopBits} with the given
	 * parameters.
	 * 
	 * @param bits The number of bits.
	 * @param label The label (value).
	 */
	StopBits(int bits, String label) {
		this.bits = bits;
		this.label = label;
	}
	
	/**
     * Returns the number of bits of the stop bits.
     * 
     * @return int The number of bits of the stop bits.
     */
    public final int getBits() {
    	return bits;
    }
    
	/**
    * Returns the label of the {@code StopBits}.
    * 
    * @return String The label of the StopBits.
    */
    public final String getLabel() {
    	return label;
    }

    /** 
     * Returns the label of the {@code StopBits}.
     * 
     * @return String The label of the StopBits.
     */
	@Override
	public final String toString() {
		return label;
	}

	/**
	 * Returns the label of the {@code StopBits}, the form kept in lists and
	 * preferences.
	 * 
	 * @return String The label of the StopBits.
	 */
	public final String toElement() {
		return label;
	}

}
