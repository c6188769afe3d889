/*
 * Parses and builds the nineteen-byte server-to-client frame that answers an upgrade-end request
 * with the image identity plus two time values. parsePayload validates the length, frame control
 * and command id. It then decodes each multi-byte field by copying its slice, passing it through
 * ByteUtils.swapByteArray and converting it. getSpecificByteArray reverses those steps in the same
 * field order, and the base toByteArray adds the three header bytes, so parsing and building agree
 * on the layout.
 */
package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class UpgradeEndRespZCL extends ZigBeeDeviceObject {
	
	private static final int PAYLOAD_SIZE = 19;
	private static final String INVALID_PAYLOAD = "Provided payload does not correspond to an 'Upgrade End Response'.";
	
	private int currentTime;
	private int upgradeTime;
	
	public UpgradeEndRespZCL(int sequenceNumber, short manufacturerId, short imageType, int fwFileVersion, int currentTime, int upgradeTime) {
		super(sequenceNumber);
		this.manufacturerId = manufacturerId;
		this.imageType = imageType;
		this.fwFileVersion = fwFileVersion;
		this.currentTime = currentTime;
		this.upgradeTime = upgradeTime;
	}
	
	public static UpgradeEndRespZCL parsePayload(byte[] payload) throws ParsingException {
		// Layout: bytes 0-2 header, 3-4 manufacturer id, 5-6 image type, 7-10 firmware file
		// version, 11-14 current time, 15-18 upgrade time; 3+2+2+4+4+4 = 19. Unlike the request
		// there is no status byte, so the shared fields start at offset 3 instead of 4.
		if (payload.length != PAYLOAD_SIZE || payload[0] != FRAME_CONTROL_SERVER_TO_CLIENT_RESPONSE_DISABLED || payload[2] != COMMAND_ID_UPGRADE_END_RESP)
			throw new ParsingException(INVALID_PAYLOAD);
		
		int sequenceNumber = payload[1] & 0xFF;
		short manufacturerId = ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 3, 5)));
		short imageType = ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 5, 7)));
		int fwFileVersion = ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 7, 11)));
		int currentTime = ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 11, 15)));
		int upgradeTime = ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 15, 19)));
		
		return new UpgradeEndRespZCL(sequenceNumber, manufacturerId, imageType, fwFileVersion, currentTime, upgradeTime);
	}
	
	public int getCurrentTime() {
		return currentTime;
	}
	
	public void setCurrentTime(int currentTime) {
		this.currentTime = currentTime;
	}
	
	public int getUpgradeTime() {
		return upgradeTime;
	}
	
	public void setUpgradeTime(int upgradeTime) {
		this.upgradeTime = upgradeTime;
	}
	
	@Override
	public int getFrameControl() {
		return FRAME_CONTROL_SERVER_TO_CLIENT_RESPONSE_DISABLED;
	}
	
	@Override
	public int getCommandID() {
		return COMMAND_ID_UPGRADE_END_RESP;
	}
	
	@Override
	public byte[] getSpecificByteArray() {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		try {
			// The write order here must match the parse offsets; with two-byte shorts and
			// four-byte ints this yields 16 bytes, 19 once the header is added.
			output.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(manufacturerId)));
			output.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(imageType)));
			output.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(fwFileVersion)));
			output.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(currentTime)));
			output.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(upgradeTime)));
		} catch (IOException e) {
			e.printStackTrace();
		}
				
		return output.toByteArray();
	}
}
