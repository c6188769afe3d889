package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * This class corresponds to the "Query Next Image Response" Zigbee Cluster Library
 * command.
 */
public class QueryNextImageRespZCL extends ZigBeeDeviceObject {
	
	// Constants.
	private static final int PAYLOAD_SIZE = 16;
	/**
	 * parsePayload needs exactly 16 bytes.
	 */
	private static final String INVALID_PAYLOAD = "Provided payload does not correspond to a 'Query Next Image Response'.";
	
	// Variables.
	private int status;
	private int imageSize;
	
	/**
	 * Class constructor.
	 * 
	 * @param transactionsSeqNum Transaction sequence number.
	 * @param status The status of the query request.
	 * @param manufacturerId The manufacturer ID.
	 * @param imageType The image type of the requested firmware file.
	 * @param fwFileVersion The firmware file version.
	 * @param imageSize The image size of the firmware file to be send.
	 */
	public QueryNextImageRespZCL(int transactionsSeqNum, int status, short manufacturerId, short imageType, int fwFileVersion, int imageSize) {
		super(transactionsSeqNum);
		
		this.status = status;
		this.manufacturerId = manufacturerId;
		this.imageType = imageType;
		this.fwFileVersion = fwFileVersion;
		this.imageSize = imageSize;
	}
	
	/**
	 * Parses the given payload and converts it into a 'Query Next Image Response' object.
	 * 
	 * @param payload The payload to parse.
	 * @return The corresponding 'Query Next Image Response' object.
	 * 
	 * @throws ParsingException If the provided payload does not correspond to a 'Query Next Image Response' frame.
	 * @throws NullPointerException If the provided payload is null.
	 */
	public static QueryNextImageRespZCL parsePayload(byte[] payload) throws ParsingException {
		// Byte 0 must be frame control 9 and byte 2 command 2. Byte 3 is status, 4-5 manufacturer,
		// 6-7 image type, 8-11 version and 12-15 image size, little-endian.
		if (payload.length != PAYLOAD_SIZE || payload[0] != 9 || payload[2] != 2)
			throw new ParsingException(INVALID_PAYLOAD);
		
		// Argument order follows the constructor: sequence, status, manufacturer, image type,
		// version, image size.
		return new QueryNextImageRespZCL(payload[1] & 0xFF,
				payload[3] & 0xFF,
				ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 4, 6))),
				ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 6, 8))),
				ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 8, 12))),
				ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 12, 16))));
	}
	
	/**
	 * Returns the status of the query request.
	 * 
	 * @return The status of the query request.
	 */
	public int getStatus() {
		return status;
	}
	
	/**
	 * Sets the status of the query request.
	 * 
	 * @param status The status of the query request.
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Returns the image size of the firmware update.
	 * 
	 * @return The image size of the firmware update.
	 */
	public int getImageSize() {
		return imageSize;
	}
	
	/**
	 * Sets the image size of the firmware update.
	 * 
	 * @param imageSize The image size of the firmware update.
	 */
	public void setImageSize(int imageSize) {
		this.imageSize = imageSize;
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
		return 2;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.ZigBeeDeviceObject#getSpecificByteArray()
	 */
	@Override
	public byte[] getSpecificByteArray() {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		
		try {
			// The order mirrors parsePayload from byte 3 onward; status keeps only its low 8 bits.
			frame.write(status & 0xFF);
			frame.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(manufacturerId)));
			frame.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(imageType)));
			frame.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(fwFileVersion)));
			// Written little-endian as in parsePayload: a size of 1000 becomes E8 03 00 00.
			frame.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(imageSize)));
		} catch (IOException e) {
			// ByteArrayOutputStream does not fail on write; the catch only satisfies the declared
			// IOException.
			e.printStackTrace();
		}
		
		return frame.toByteArray();
	}
}
