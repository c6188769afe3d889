package com.pelviza.xctung.xbee.utils;

import com.pelviza.xbee.utils.ByteUtils;

public class CRC16 {

	/** The input polynomial for the XModem CRC calculation */
	public static final int POLYNOMICAL_XMODEM = 0x1021;

	/** The input polynomial for the DigiBL CRC calculation */
	public static final int POLYNOMICAL_DIGIBL = 0x8005;

	// PRIVATE VARIABLES.
	private int polynomial = 0;
	private short crc = 0;

	// CONSTRUCTOR.
	public CRC16(int polynomial) {
		this.polynomial = polynomial;
		crc = 0;
	}

	/**
	 * Returns the calculated CRC.
	 * 
	 * @return CRC array byte.
	 */
	public byte[] getCRC() {
		return ByteUtils.shortToByteArray(crc);
	}

	/**
	 * Returns the computed CRC in hex representation.
	 * 
	 * @return Error checksum in string hex format.
	 */
	public String getCRCHexString() {
		return Integer.toHexString(crc & 0xFFFF);
	}

	/**
	 * Resets the CRC value to 0xFFFF.
	 */
	public void resetCRC() {
		crc = (short) 0xFFFF;
	}

	/**
	 * Perform a CRC on the input bytes.
	 * 
	 * @param data
	 *            Data to perform the CRC on.
	 */
	public void update(byte[] data) {
		boolean bit, c15;
		for (byte b : data) {
			for (int i = 0; i < 8; i++) {
				bit = ((b >> (7 - i)) & 1) == 1;
				c15 = ((crc >> 15) & 1) == 1;
				crc <<= 1;
				if (c15 ^ bit)
					crc ^= polynomial;
			}
		}
		crc &= 0xffff;
	}
}
