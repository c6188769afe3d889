package com.pelviza.xctung.xbee.models;

import com.pelviza.xctung.firmware.utils.ParsingUtils;

/**
 * Intel HEX record.
 *
 */
public class HEXRecord extends AbstractRecord {
	
	/*
	 * Hexadecimal values.
	 */
	private static final String HEX_HEADER = ":";
	
	public static final int HEX_DATA = 0x00;
	public static final int HEX_END_OF_FILE = 0x01;
	public static final int HEX_EXTENDED_SEGMENT_ADDRESS = 0x02;
	public static final int HEX_START_SEGMENT_ADDRESS = 0x03;
	public static final int HEX_EXTENDED_LINEAR_ADDRESS = 0x04;
	public static final int HEX_START_LINEAR_ADDRESS = 0x05;
	
	/*
	 * Constructors.
	 */
	
	/**
	 * Class constructor. Instantiates a new {@code 'HEXRecord'} object with the 
	 * given HEX line.
	 * 
	 * @param line The HEX record line.
	 */
	public HEXRecord(String line) {
		super(line);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.AbstractRecord#parseRecord()
	 */
	@Override
	protected void parseRecord() {
		// Starts at 1 to skip the ':' header. The line is then read as two-character hex fields:
		// length, two address bytes, type, data, checksum. With a length of 0x10, data spans
		// characters 9-40 and the checksum 41-42, and a shorter line throws
		// StringIndexOutOfBoundsException.
		int index = 1;
		int addressLength = 2;
		// Length.
		int length = ParsingUtils.hexStringToInt(line.substring(index, index += 2));
		// Address.
		address = new byte[addressLength];
		for (int i = 0; i < addressLength; i++) {
			address[i] = (byte)(ParsingUtils.hexStringToInt(line.substring(index, index += 2)) & 0xFF);
		}
		// Record type.
		recordType = Integer.valueOf(line.substring(index, index += 2));
		// Data.
		dataBytes = new byte[length];
		for (int i = 0; i < length; i++) {
			dataBytes[i] = (byte)(ParsingUtils.hexStringToInt(line.substring(index, index += 2)) & 0xFF);
		}
		// Checksum
		checksum = ParsingUtils.hexStringToInt(line.substring(index, index += 2));
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.AbstractRecord#getRecordHeader()
	 */
	@Override
	public String getRecordHeader() {
		return HEX_HEADER;
	}
}
