package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * This class corresponds to the "Image Notify Request" Zigbee Cluster Library
 * command.
 */
public class ImageNotifyReqZCL extends ZigBeeDeviceObject {
	
	// Constants.
	private static final int PAYLOAD_SIZE = 13;
	/**
	 * parsePayload needs exactly 13 bytes; shorter or longer payloads are rejected.
	 */
	private static final String INVALID_PAYLOAD = "Provided payload does not correspond to a 'Image Notify Request'.";
	
	// Variables.
	private int payloadType;
	private int queryJitter;
	
	/**
	 * Class constructor.
	 * 
	 * @param transactionsSeqNum Transaction sequence number.
	 * @param payloadType The payload type field for the image notify request.
	 * @param queryJitter The query jitter for the image notify request.
	 * @param manufacturerId The manufacturer ID.
	 * @param imageType The image type of the requested firmware file.
	 * @param fwFileVersion The firmware file version.
	 */
	public ImageNotifyReqZCL(int transactionsSeqNum, int payloadType, int queryJitter, short manufacturerId, short imageType, int fwFileVersion) {
		// The inherited fields are set after super, which only receives the sequence number.
		super(transactionsSeqNum);
		
		this.payloadType = payloadType;
		this.queryJitter = queryJitter;
		this.manufacturerId = manufacturerId;
		this.imageType = imageType;
		this.fwFileVersion = fwFileVersion;
	}
	
	/**
	 * Parses the given payload and converts it into a 'Image Notify Request' object.
	 * 
	 * @param payload The payload to parse.
	 * @return The corresponding 'Image Notify Request' object.
	 * 
	 * @throws ParsingException If the provided payload does not correspond to a 'Image Notify Request' frame.
	 * @throws NullPointerException If the provided payload is null.
	 */
	public static ImageNotifyReqZCL parsePayload(byte[] payload) throws ParsingException {
		// Byte 0 must be frame control 9 and byte 2 command 0. Byte 3 is the payload type, 4 the
		// jitter, 5-6 manufacturer, 7-8 image type and 9-12 version, multi-byte fields
		// little-endian.
		if (payload.length != PAYLOAD_SIZE || payload[0] != 9 || payload[2] != 0)
			throw new ParsingException(INVALID_PAYLOAD);
		
		// Argument order follows the constructor: sequence, payload type, jitter, manufacturer,
		// image type, version.
		return new ImageNotifyReqZCL(payload[1] & 0xFF,
				payload[3] & 0xFF,
				payload[4] & 0xFF,
				ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 5, 7))),
				ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 7, 9))),
				ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 9, 13))));
	}
	
	/**
	 * Returns the payload type of the image notify request.
	 * 
	 * @return The payload type of the image notify request.
	 */
	public int getPayloadType() {
		return payloadType;
	}
	
	/**
	 * Sets the payload type of the image notify request.
	 * 
	 * @param payloadType The payload type of the image notify request.
	 */
	public void setPayloadType(int payloadType) {
		this.payloadType = payloadType;
	}
	
	/**
	 * Returns the query jitter of the image notify request.
	 * 
	 * @return The query jitter of the image notify request.
	 */
	public int getQueryJitter() {
		return queryJitter;
	}
	
	/**
	 * Sets the query jitter of the image notify request.
	 * 
	 * @param queryJitter The query jitter of the image notify request.
	 */
	public void setQueryJitter(int queryJitter) {
		this.queryJitter = queryJitter;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.ZigBeeDeviceObject#getFrameControl()
	 */
	@Override
	public int getFrameControl() {
		// Must match the byte 0 check in parsePayload.
		return 9;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.ZigBeeDeviceObject#getCommandID()
	 */
	@Override
	public int getCommandID() {
		// Must match the byte 2 check in parsePayload.
		return 0;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.ZigBeeDeviceObject#getSpecificByteArray()
	 */
	@Override
	public byte[] getSpecificByteArray() {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		
		try {
			// The order mirrors parsePayload from byte 3 onward; payload type and jitter keep only
			// their low 8 bits.
			frame.write(payloadType & 0xFF);
			frame.write(queryJitter & 0xFF);
			frame.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(manufacturerId)));
			frame.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(imageType)));
			frame.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(fwFileVersion)));
		} catch (IOException e) {
			// ByteArrayOutputStream does not fail on write; the catch only satisfies the declared
			// IOException.
			e.printStackTrace();
		}
		
		return frame.toByteArray();
	}	
}
