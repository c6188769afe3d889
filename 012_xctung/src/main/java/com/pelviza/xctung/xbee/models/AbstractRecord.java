/*
 * Base for a record parsed from one text line: the constructor stores the line, then calls the
 * subclass's parseRecord, which fills the address, type, data, checksum and header fields the
 * getters return.
 */
package com.pelviza.xctung.xbee.models;

import com.pelviza.xctung.firmware.utils.ParsingUtils;

public abstract class AbstractRecord {

	protected String line;
	protected byte[] address;
	protected int recordType;
	protected byte[] dataBytes;
	protected int checksum;
	protected String recordHeader;

	public AbstractRecord(String line) {
		this.line = line;
		// Runs inside the superclass constructor, so subclass field initializers have not yet run
		// when parseRecord executes.
		parseRecord();
	}
	
	protected abstract void parseRecord();

	public byte[] getAddress() {
		return address;
	}

	public int getAddressInt() {
		return ParsingUtils.byteArrayToInt(address);
	}
	
	public byte[] getDataBytes() {
		return dataBytes;
	}

	public int getCheckSum() {
		return checksum;
	}

	public String getRecordHeader() {
		return recordHeader;
	}

	public int getRecordType() {
		return recordType;
	}
}
