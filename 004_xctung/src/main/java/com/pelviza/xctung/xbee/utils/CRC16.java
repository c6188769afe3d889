package com.pelviza.xctung.xbee.utils;

import com.pelviza.xbee.utils.ByteUtils;

/**
 * Class to compute a CRC-16 checksum.
 */
public class CRC16 {
	public final static int POLYNOMICAL_XMODEM = 0x1021;
	public final static int POLYNOMICAL_DIGIBL = 0x8005;
	private short crc;
	private int polynomial;
	
	/**
	 * Class constructor for a CRC-16 checksum
	 * 
	 * @param polynomial base polynomial to compute CRC
	 */
	public CRC16(int polynomial) {
		this.polynomial = polynomial;
		// Starts at 0, while resetCRC sets 0xFFFF, so the caller decides the initial value.
		this.crc = 0;
	}
	
	/**
	 * Retrives the current CRC16 bytes
	 * 
	 * @return a 2-byte array with the corresponding
	 *         CRC16 checksum bytes
	 */
	public byte[] getCRC(){
		return ByteUtils.shortToByteArray(crc);
	}
	
	/**
	 * Retrieves the current CRC16 string value in hexadecimal
	 * 
	 * @return the CRC16 string value in hexadecimal
	 */
	public String getCRCHexString() {
		return Integer.toHexString(crc & 0xFFFF);
	}
	
	/**
	 * Resets the CRC to its initial value (0xFFFF)
	 */
	public void resetCRC() {
		crc = (short)0xFFFF;
	}
	
	/**
	 * Perform the CRC16 checksum over the given bytes.
	 * 
	 * @param bytes bytes to hash 
	 */
	public void update(byte[] bytes){
		int i, currentBit;
		int crcBit;
		for (byte b : bytes) {

			for (i = 0; i < 8; i++) {
				
				// Input bits are fed most significant first, so no bit reflection is applied.
				currentBit = (((b >> (7-i)) & 0x01) == 1)?1:0;
				// The top CRC bit must be read before the shift below discards it.
				crcBit = (((crc >> 15) & 0x01) == 1)?1:0;
				
				crc <<= 1;
				
				// The polynomial is applied only when the input bit differs from the bit shifted
				// out.
				if ((currentBit ^ crcBit) != 0)
					crc ^= polynomial;
			}
		}
		
		crc &= 0xFFFF;
	}
}
