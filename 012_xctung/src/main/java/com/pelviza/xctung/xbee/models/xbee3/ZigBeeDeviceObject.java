/*
 * Base class for the upgrade-command frames; it holds the sequence number, manufacturer id, image
 * type and firmware file version that subclasses share. toByteArray builds the wire form by
 * writing the subclass's frame control, the sequence number and the subclass's command id, one
 * byte each, then appending whatever getSpecificByteArray returns. Subclasses set the shared
 * fields directly in their constructors and supply the two header values and the body, and their
 * parsePayload methods read the header back at offsets 0 to 2.
 */
package com.pelviza.xctung.xbee.models.xbee3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class ZigBeeDeviceObject {
	
	/* Message Types */
	public static final int PAYLOAD_TYPE_IMG_NOTIFY_REQ = 0x03;
	
	/* Manufacturer ID */
	public static final int GENERIC_MFG_ID = 0x101E;
	
	/* Image Types */
	public static final int DEFAULT_IMG_TYPE = 0x0000;
	public static final int FILESYSTEM_IMG_TYPE = 0x0100;
	
	/* Frame control */
	public static final int FRAME_CONTROL_SERVER_TO_CLIENT = 0x09;
	public static final int FRAME_CONTROL_SERVER_TO_CLIENT_RESPONSE_DISABLED = 0x19;
	public static final int FRAME_CONTROL_CLIENT_TO_SERVER = 0x01;
	public static final int FRAME_CONTROL_GLOBAL = 0x00;
	
	
	/* Command identifiers */
	public static final int COMMAND_ID_IMG_NOTIFY_REQ = 0x00;
	public static final int COMMAND_ID_QUERY_NEXT_IMG_REQ = 0x01;
	public static final int COMMAND_ID_QUERY_NEXT_IMG_RESP = 0x02;
	public static final int COMMAND_ID_IMG_BLOCK_REQ = 0x03;
	public static final int COMMAND_ID_IMG_BLOCK_RESP = 0x05;
	public static final int COMMAND_ID_UPGRADE_END_REQ = 0x06;
	public static final int COMMAND_ID_UPGRADE_END_RESP = 0x07;
	public static final int COMMAND_ID_DEFAULT_RESPONSE = 0x0B;
	
	protected int sequenceNumber;
	protected short manufacturerId;
	protected short imageType;
	protected int fwFileVersion;
	
	public ZigBeeDeviceObject(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
	
	public abstract int getFrameControl();
	
	public int getSequenceNumber() {
		return sequenceNumber;
	}
	
	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
	
	public abstract int getCommandID();
	
	public short getManufacturerId() {
		return manufacturerId;
	}
	
	public void setManufacturerId(short manufacturerId) {
		this.manufacturerId = manufacturerId;
	}
	
	public short getImageType() {
		return imageType;
	}
	
	public void setImageType(short imageType) {
		this.imageType = imageType;
	}
	
	public int getFirmwareFileVersion() {
		return fwFileVersion;
	}
	
	public void setFirmwareFileVersion(int fwFileVersion) {
		this.fwFileVersion = fwFileVersion;
	}
	
	protected abstract byte[] getSpecificByteArray();
		
	public byte[] toByteArray() {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		try {
			// Each header value is cut to its low eight bits, so a sequence number of 256 is
			// written as 0.
			output.write(getFrameControl() & 0xFF);
			output.write(sequenceNumber & 0xFF);
			output.write(getCommandID() & 0xFF);
			
			output.write(getSpecificByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return output.toByteArray();
	}
}
