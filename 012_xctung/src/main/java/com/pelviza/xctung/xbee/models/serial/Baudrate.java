package com.pelviza.xctung.xbee.models.serial;

import java.util.HashMap;

/**
 * Serial baud rates. The index is a 0-based code (0 for 1200 up to 10 for 921600) and is separate
 * from the rate held in value.
 */
public enum Baudrate {

	BD_1200(1200, 0, "1200"),
	BD_2400(2400, 1, "2400"),
	BD_4800(4800, 2, "4800"),
	BD_9600(9600, 3, "9600"),
	BD_19200(19200, 4, "19200"),
	BD_38400(38400, 5, "38400"),
	BD_57600(57600, 6, "57600"),
	BD_115200(115200, 7, "115200"),
	BD_230400(230400, 8, "230400"),
	BD_460800(460800, 9, "460800"),
	BD_921600(921600, 10, "921600"),
	;

	private int value;
	private int index;
	private String description;
	
	private static HashMap<Integer, Baudrate> lookupTable = new HashMap<Integer, Baudrate>();

	static {
		for (Baudrate br : values()) {
			lookupTable.put(br.getValue(), br);
		}        	
	}

	private Baudrate(int value, int index, String description) {
		this.value = value;
		this.index = index;
		this.description = description;
	}
	
	/**
	 * Returns the value of the baudrate.
	 * 
	 * @return The value of the baudrate.
	 */
	public int getValue() {
		return this.value;
	}
	
	/**
	 * Returns the index of the baudrate.
	 * 
	 * @return The index of the baudrate.
	 */
	public int getIndex() {
		return this.index;
	}
	
	/**
	 * Returns the description of the baudrate value.
	 * 
	 * @return The description of the baudrate value.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Returns the baudrate of the given index.
	 * 
	 * @param index The index of the baudrate to get.
	 * 
	 * @return The baudrate of the given index, {@code BD_9600} if not found.
	 */
	public static Baudrate getByIndex(int index) {
		// An index outside 0..10 does not fail: the loop falls through and BD_9600 is returned.
		for (Baudrate br : Baudrate.values()) {
			if (br.getIndex() == index)
				return br;
		}
		return Baudrate.BD_9600;
    }
	
	/**
	 * Returns the description, so a rate is shown as plain text such as "115200".
	 */
	@Override
	public String toString() {
		return getDescription();
	}

}
