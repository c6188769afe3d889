package com.pelviza.xctung.xbee.utils;

public class Checksum {

	// PRIVATE VARIABLES.
	private int sum = 0;
	private byte checksum = 0;

	/**
	 * Returns the calculated checksum.
	 * 
	 * @return Checksum byte.
	 */
	public byte getCRC() {
		return checksum;
	}

	/**
	 * Returns the computed checksum in hex representation.
	 * 
	 * @return Error checksum in string hex format.
	 */
	public String getCRCHexString() {
		return Integer.toHexString(checksum & 0xFF);
	}

	/**
	 * Resets the running sum to 0 and the checksum value to 0xFF.
	 */
	public void resetCRC() {
		sum = 0;
		checksum = (byte) 0xFF;
	}

	/**
	 * Adds the input bytes to the checksum.
	 * 
	 * @param data
	 *            Data to compute the checksum on.
	 */
	public void update(byte[] data) {
		if (data == null)
			return;

		for (int i = 0; i < data.length; i++) {
			sum += data[i];
		}

		sum = sum & 0xFF;
		checksum = (byte) ~((byte) sum);
	}
}
