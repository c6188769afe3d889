/*
 * Parses and builds the twelve-byte frame that carries an upgrade-end status from client to
 * server. parsePayload checks the length, frame control byte and command id, then reads the status
 * byte and the three shared fields into a new instance through the private constructor.
 * getSpecificByteArray writes the same fields back in the same order, and the base class's
 * toByteArray puts the three header bytes in front of them.
 */
package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class UpgradeEndReqZCL extends ZigBeeDeviceObject {
	
	private static final int PAYLOAD_SIZE = 12;
	private static final String INVALID_PAYLOAD = "Provided payload does not correspond to an 'Upgrade End Request'.";
	
	private int status;
	
	private UpgradeEndReqZCL(int sequenceNumber, int status, short manufacturerId, short imageType, int fwFileVersion) {
		super(sequenceNumber);
		this.status = status;
		this.manufacturerId = manufacturerId;
		this.imageType = imageType;
		this.fwFileVersion = fwFileVersion;
	}
	
	public static UpgradeEndReqZCL parsePayload(byte[] payload) throws ParsingException {
		// Offsets: byte 0 frame control, 1 sequence number, 2 command id, 3 status, 4-5
		// manufacturer id, 6-7 image type, 8-11 firmware file version; 3+1+2+2+4 = 12. A null
		// payload throws NullPointerException at the length check.
		if (payload.length != PAYLOAD_SIZE || payload[0] != FRAME_CONTROL_CLIENT_TO_SERVER || payload[2] != COMMAND_ID_UPGRADE_END_REQ)
			throw new ParsingException(INVALID_PAYLOAD);
		
		// Masking keeps the byte unsigned, so 0xFE becomes 254 rather than -2.
		int sequenceNumber = payload[1] & 0xFF;
		int status = payload[3] & 0xFF;
		short manufacturerId = ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 4, 6)));
		short imageType = ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 6, 8)));
		int fwFileVersion = ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 8, 12)));
		
		return new UpgradeEndReqZCL(sequenceNumber, status, manufacturerId, imageType, fwFileVersion);
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	@Override
	public int getFrameControl() {
		return FRAME_CONTROL_CLIENT_TO_SERVER;
	}
	
	@Override
	public int getCommandID() {
		return COMMAND_ID_UPGRADE_END_REQ;
	}
	
	@Override
	protected byte[] getSpecificByteArray() {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		try {
			output.write(status & 0xFF);
			output.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(manufacturerId)));
			output.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(imageType)));
			output.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(fwFileVersion)));
		} catch (IOException e) {
			e.printStackTrace();
		}
				
		return output.toByteArray();
	}
}
