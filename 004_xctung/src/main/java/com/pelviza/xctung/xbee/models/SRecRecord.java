/*
 * Parses one text line of an S-record into the inherited header, type, address, data and checksum
 * fields, reading two hex characters per byte from left to right.
 */
package com.pelviza.xctung.xbee.models;

import com.pelviza.xctung.firmware.utils.ParsingUtils;

public class SRecRecord extends AbstractRecord {

	// Constants
	public static final int SREC_BLOCK_HEADER 		= 0;
	public static final int SREC_DATA_SEQUENCE_2 	= 1;
	public static final int SREC_DATA_SEQUENCE_3 	= 2;
	public static final int SREC_DATA_SEQUENCE_4 	= 3;
	public static final int SREC_RECORD_COUNT		= 5;
	public static final int SREC_END_BLOCK_4 		= 7;
	public static final int SREC_END_BLOCK_3 		= 8;
	public static final int SREC_END_BLOCK_2	 	= 9;
	
	public SRecRecord(final String line) {
		super(line);
	}

	@Override
	protected void parseRecord() {
		// Variables.
		int startDataIndex = 0;
		int numBytesAddr = 0;
		int numDataBytes = 0;
		
		// Get the record header
		recordHeader = line.substring(0, 2);
		// The type is the single digit after the first character; a non-digit there makes
		// Integer.valueOf throw NumberFormatException.
		recordType = Integer.valueOf(recordHeader.substring(1, 2));
		startDataIndex += recordHeader.length();
			
		// Extract the number of bytes that conform the address
		switch (recordType) {
		case SREC_BLOCK_HEADER:
			numBytesAddr = 2;
			break;
		case SREC_DATA_SEQUENCE_2:
			numBytesAddr = 2;
			break;
		case SREC_DATA_SEQUENCE_3:
			numBytesAddr = 3;
			break;
		case SREC_DATA_SEQUENCE_4:
			numBytesAddr = 4;
			break;
		case SREC_RECORD_COUNT:
			numBytesAddr = 2;
			break;
		case SREC_END_BLOCK_4:
			numBytesAddr = 4;
			break;
		case SREC_END_BLOCK_3:
			numBytesAddr = 3;
			break;
		case SREC_END_BLOCK_2:
			numBytesAddr = 2;
			break;
		}
		
		// Get the number of data bytes
		int aux = ParsingUtils.hexStringToInt(line.substring(startDataIndex, startDataIndex  + 2));
		// The count byte covers the address, data and checksum bytes, hence the subtraction: for
		// "S113..." the count is 0x13 = 19, so 19 - 2 - 1 = 16 data bytes.
		numDataBytes = aux - numBytesAddr - 1;
		startDataIndex += 2;
		
		// Get the address
		address = new byte[numBytesAddr];
		for (int i = 0; i < numBytesAddr; i++) {			
			// Address bytes are stored in the order they appear in the line.
			address[i] = (byte) (ParsingUtils.hexStringToInt(line.substring(startDataIndex, startDataIndex + 2)) & 0xFF);
			startDataIndex += 2;
		}
				
		// Get the data bytes
		dataBytes = new byte[numDataBytes];
		for (int i = 0; i < dataBytes.length; i++) {	
			dataBytes[i] = (byte) (ParsingUtils.hexStringToInt(line.substring(startDataIndex, startDataIndex + 2)) & 0xFF);
			startDataIndex += 2;
		}

		// Finally get the checksum
		checksum = ParsingUtils.hexStringToInt(line.substring(startDataIndex, startDataIndex + 2));
	}

}
