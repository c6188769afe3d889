package com.pelviza.xctung.xbee.utils;

/**
 * Class to compute an XBee 8-bit checksum.
 */
public class Checksum {
	
	// Variables.
	private int value = 0;
	byte crc = 0x00;
	
	/**
	 * Retrieves the current CRC byte.
	 * 
	 * @return the current CRC byte.
	 */
	public byte getCRC() {
		return crc;
	}
	
	/**
	 * Retrieves the current CRC string value (hex).
	 * 
	 * @return the CRC string value (hex).
	 */
	public String getCRCHexString() {
		return Integer.toHexString(crc & 0xFF);
	}
	
	/**
	 * Resets the CRC to its initial value (0xFF).
	 */
	public void resetCRC() {
		value = 0x00;
		crc = (byte) 0xFF;
	}
	
	/**
	 * Perform the CRC checksum over the given bytes.
	 * 
	 * @param bytes bytes to hash.
	 */
	public void update(byte[] bytes) {
		// A null array leaves the running sum and checksum unchanged.
		if (bytes == null)
			return;
		
		for (int i = 0; i < bytes.length; i++)
			value += bytes[i];
		
		value = value & 0xFF;
		// The checksum is 0xFF minus the low byte of the running sum. For example, a sum of 0x1234
		// keeps 0x34 and gives 0xCB.
		crc = (byte) (~value & 0xFF);
	}
}
