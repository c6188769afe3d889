package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * This class corresponds to the "Image Block Response" Zigbee Cluster Library
 * command.
 */
public class ImageBlockRespZCL extends ZigBeeDeviceObject {
	
	// Constants.
	private static final int PAYLOAD_SIZE = 17;
	/**
	 * parsePayload needs at least 17 bytes, so a response with no image data is accepted.
	 */
	private static final String INVALID_PAYLOAD = "Provided payload does not correspond to an 'Image Block Response'.";
	
	// Variables.
	private int status;
	private int fileOffset;
	private byte[] imageData;

	/**
	 * Class constructor.
	 * 
	 * @param transactionsSeqNum Transaction sequence number.
	 * @param status The status of the query request.
	 * @param manufacturerId The manufacturer ID.
	 * @param imageType The image type of the requested firmware file.
	 * @param fwFileVersion The firmware file version.
	 * @param fileOffset Current file offset in bytes.
	 * @param imageData The send data for the firmware update.
	 */
	public ImageBlockRespZCL(int transactionsSeqNum, int status, short manufacturerId, short imageType, int fwFileVersion, int fileOffset, byte[] imageData) {
		// imageData is stored as given, not copied.
		super(transactionsSeqNum);
		
		this.status = status;
		this.manufacturerId = manufacturerId;
		this.imageType = imageType;
		this.fwFileVersion = fwFileVersion;
		this.fileOffset = fileOffset;
		this.imageData = imageData;
	}
	
	/**
	 * Parses the given payload and converts it into a 'Image Block Response' object.
	 * 
	 * @param payload The payload to parse.
	 * @return The corresponding 'Image Block Response' object.
	 * 
	 * @throws ParsingException If the provided payload does not correspond to a 'Image Block Response' frame.
	 * @throws NullPointerException If the provided payload is null.
	 */
	public static ImageBlockRespZCL parsePayload(byte[] payload) throws ParsingException {
		// Byte 0 must be frame control 9 and byte 2 command 5. Byte 3 is status, 4-5 manufacturer,
		// 6-7 image type, 8-11 version and 12-15 offset, all little-endian. The data length comes
		// from the array size.
		if (payload.length < PAYLOAD_SIZE || payload[0] != 9 || payload[2] != 5)
			throw new ParsingException(INVALID_PAYLOAD);
		
		// Byte 16 holds the data size; the image data starts at byte 17.
		return new ImageBlockRespZCL(payload[1] & 0xFF,
				payload[3] & 0xFF,
				ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 4, 6))),
				ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 6, 8))),
				ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 8, 12))),
				ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 12, 16))),
				Arrays.copyOfRange(payload, 17, payload.length));
	}
	
	/**
	 * Returns the status of the 'Image Block Response' request.
	 * 
	 * @return The status of the 'Image Block Response' request.
	 */
	public int getStatus() {
		return status;
	}
	
	/**
	 * Sets the status of the 'Image Block Response' request.
	 * 
	 * @param status The status of the 'Image Block Response' request.
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Returns the file offset.
	 * 
	 * @return The file offset.
	 */
	public int getFileOffset() {
		return fileOffset;
	}
	
	/**
	 * Sets the file offset.
	 * 
	 * @param fileOffset The file offset.
	 */
	public void setFileOffset(int fileOffset) {
		this.fileOffset = fileOffset;
	}
	
	/**
	 * Returns the new firmware data.
	 * 
	 * @return The new firmware data.
	 */
	public byte[] getImageData() {
		return imageData;
	}
	
	/**
	 * Sets the new firmware data.
	 * 
	 * @param imageData The new firmware data.
	 */
	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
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
		return 5;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.ZigBeeDeviceObject#getSpecificByteArray()
	 */
	@Override
	public byte[] getSpecificByteArray() {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		
		try {
			// The field order mirrors parsePayload from byte 3 onward.
			frame.write(status & 0xFF);
			frame.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(manufacturerId)));
			frame.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(imageType)));
			frame.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(fwFileVersion)));
			frame.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(fileOffset)));
			// The length field is one byte, so only the low 8 bits are written; a length of 300
			// would be sent as 44.
			frame.write((imageData != null ? imageData.length : 0) & 0xFF);
			if (imageData != null)
				frame.write(imageData);
		} catch (IOException e) {
			// ByteArrayOutputStream does not fail on write; the catch only satisfies the declared
			// IOException.
			e.printStackTrace();
		}
		
		return frame.toByteArray();
	}
}
