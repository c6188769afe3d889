package com.pelviza.xctung.xbee.models;

import com.pelviza.xctung.firmware.utils.ParsingUtils;

/**
 * One Intel HEX line: ':' followed by length, 16-bit address, type, data and checksum, each
 * written as pairs of hex digits.
 */
public class HEXRecord extends AbstractRecord {

	// Constants.
	public static final int HEX_DATA = 0x00;
	public static final int HEX_END_OF_FILE = 0x01;
	public static final int HEX_EXTENDED_SEGMENT_ADDRESS = 0x02;
	public static final int HEX_START_SEGMENT_ADDRESS = 0x03;
	public static final int HEX_EXTENDED_LINEAR_ADDRESS = 0x04;
	public static final int HEX_START_LINEAR_ADDRESS = 0x05;

	/**
	 * Class constructor. Creates a new instance of {@code HEXRecord} with the
	 * given string.
	 * 
	 * @param line String representation of record.
	 */
	public HEXRecord(String line) {
		super(line);
	}

	/**
	 * Parses the record.
	 */
	@Override
	protected void parseRecord() {
		// Starts after the ':'. For ":0300300002337A1E" this gives length 3, address 0x00 0x30,
		// type 00, data 02 33 7A and checksum 0x1E.
		int index = 1;

		int dataLength = ParsingUtils.hexStringToInt(line.substring(index, index + 2));
		index += 2;

		address = new byte[2];
		for (int i = 0; i < 2; i++) {
			address[i] = (byte)ParsingUtils.hexStringToInt(line.substring(index, index + 2));
			index += 2;
		}

		// Position 7 comes after 1 + 2 + 4 characters. The type is read as decimal, which matches
		// hex for types 00 to 05.
		recordType = Integer.valueOf(line.substring(7, 9));
		index += 2;

		dataBytes = new byte[dataLength];
		for (int i = 0; i < dataLength; i++) {
			dataBytes[i] = (byte)ParsingUtils.hexStringToInt(line.substring(index, index + 2));
			index += 2;
		}
		// A line shorter than its length field makes substring throw
		// StringIndexOutOfBoundsException.
		checksum = ParsingUtils.hexStringToInt(line.substring(index, index + 2));
	}

	/**
	 * Returns the header of the record.
	 * 
	 * @return The header of the record.
	 */
	@Override
	public String getRecordHeader() {
		return ":";
	}
}
