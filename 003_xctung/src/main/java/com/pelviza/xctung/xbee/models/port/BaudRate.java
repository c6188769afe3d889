package com.pelviza.xctung.xbee.models.port;

import java.util.HashMap;

/**
 * Enumeration of the most used Baud Rates.
 *
 */
public enum BaudRate {
	
	/**
	 * Constant that represents a Baud Rate of 1200 BPS.
	 */
	BD_1200(1200, 0, "1200"),
	/**
	 * Constant that represents a Baud Rate  of 2400 BPS.
	 */
	BD_2400(2400, 1, "2400"),
	/**
	 * Constant that represents a Baud Rate of 4800 BPS.
	 */
	BD_4800(4800, 2, "4800"),
	/**
	 * Constant that represents a Baud Rate of 9600 BPS.
	 */
	BD_9600(9600, 3, "9600"),
	/**
	 * Constant that represents a Baud Rate of 19200 BPS.
	 */
	BD_19200(19200, 4, "19200"),
	/**
	 * Constant that represents a Baud Rate of 38400 BPS.
	 */
	BD_38400(38400, 5, "38400"),
	/**
	 * Constant that represents a Baud Rate of 57600 BPS.
	 */
	BD_57600(57600, 6, "57600"),
	/**
	 * Constant that represents a Baud Rate of 115200 BPS.
	 */
	BD_115200(115200, 7, "115200"),
	/**
	 * Constant that represents a Baud Rate of 230400 BPS.
	 */
	BD_230400(230400, 8, "230400"),
	/**
	 * Constant that represents a Baud Rate of 460800 BPS.
	 */
	BD_460800(460800, 9, "460800"),
	/**
	 * Constant that represents a Baud Rate of 921600 BPS.
	 */
	BD_921600(921600, 10, "921600");
	
	// Variables.
	private int rate;
	/**
	 * Zero-based position that matches declaration order and the ordinal: BD_1200 is 0 and
	 * BD_921600 is 10. Reordering constants breaks that match.
	 */
	private int index;
	/**
	 * Holds the same digits as the rate and is also what toString returns.
	 */
	private String label;
	
	// HashTable with the different Baud Rates by rate number.
	private static HashMap byRate = new HashMap();
	
	// Populates the different Baud Rates Hashtable.
	static {
        // Keys are autoboxed rates in BPS such as 9600, not indexes. The raw map is filled once
        // when the enum initialises, and a duplicate rate would replace the earlier entry.
        for(BaudRate bd : values())
            byRate.put(bd.rate, bd);
    }
	
	/**
	 * Class constructor. Instantiates a new {@link BaudRate} with the given
	 * parameters.
	 * 
	 * @param rate The  Baud Rate in BPS.
	 */
	BaudRate(int rate, int index, String label) {
		this.rate = rate;
		this.index = index;
		this.label = label;
	}
	
	/**
     * Returns the rate  (In BPS) of the {@code BaudRate}.
     * 
     * @return int The rate  of the BaudRate.
     */
    public final int getRate() {
    	return rate;
    }
    
	/**
    * Returns the label of the {@code BaudRate}.
    * 
    * @return String The label of the BaudRate.
    */
    public final String getLabel() {
    	return label;
    }

    /** 
     * Returns the label of the {@code BaudRate}.
     * 
     * @return String The label of the BaudRate.
     */
	@Override
	public final String toString() {
		return label;
	}

	/**
	 * Returns the label of the {@code BaudRate}, the form kept in lists and
	 * preferences.
	 * 
	 * @return String The label of the BaudRate.
	 */
	public final String toElement() {
		return label;
	}

}
