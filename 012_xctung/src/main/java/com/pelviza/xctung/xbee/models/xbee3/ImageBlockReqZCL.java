package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Image Block Request: exactly 17 bytes, frame control 0x01 and command ID 0x03. Multi-byte fields
 * are stored on the wire in the reverse of ByteUtils order. Parsing swaps each slice before
 * converting, and serializing swaps back, so both directions must change together.
 */
public class ImageBlockReqZCL extends ZigBeeDeviceObject {

	// Constants.
	private static final int PAYLOAD_SIZE = 17;
	
	private static final String INVALID_PAYLOAD = "Provided payload does not correspond to an 'Image Block Request'.";
	
	// Variables.
	private int fieldControl;
	
	/**
	 * Serialized as a single byte, so only values 0..255 survive a round trip.
	 */
	private int maxDataSize;
	
	private int fileOffset;
	
	/**
	 * frameId is the sequence number. manufacturerId, imageType and fwFileVersion go into
	 * inherited fields.
	 */
	public ImageBlockReqZCL(int frameId, int fieldControl, short manufacturerId, short imageType, int fwFileVersion, int fileOffset, int maxDataSize) {
		super(frameId);
		this.fieldControl = fieldControl;
		this.manufacturerId = manufacturerId;
		this.imageType = imageType;
		this.fwFileVersion = fwFileVersion;
		this.fileOffset = fileOffset;
		this.maxDataSize = maxDataSize;
	}
	
	/**
	 * Generates a {@code ImageBlockReqZCL} object from the given payload.
	 * 
	 * <p>An Image Block request payload looks like this:</p>
	 * <ul>
	 *   <li>1 byte: Frame Control. Fixed to 0x01</li>
	 *   <li>1 byte: Sequence number. Used to match requests and responses</li>
	 *   <li>1 byte: Command ID. In this case 0x03</li>
	 *   <li>1 byte: Field control</li>
	 *   <li>2 bytes: Manufacturer ID</li>
	 *   <li>2 bytes: Image Type</li>
	 *   <li>4 bytes: File Version A version number associated with the image</li>
	 *   <li>4 bytes: File Offset</li>
	 *   <li>1 byte: Maximum data size</li>
	 * </ul>
	 * 
	 * @param rawPayload The payload to parse.
	 * 
	 * @return The associated {@code ImageBlockReqZCL} object.
	 * 
	 * @throws ParsingException If the provided payload does not corresponds to an Image Block Request.
	 * @throws NullPointerException If {@code rawPayload == null}.
	 */
	public static ImageBlockReqZCL parsePayload(byte[] rawPayload) throws ParsingException {
		// Ensure the payload corresponds to an ImageBlockRequest.
    	if (rawPayload.length != PAYLOAD_SIZE || 
    			(rawPayload[0] != 0x01 /* Frame control */) ||
    			(rawPayload[2] != 0x03 /* Command ID */))
    		throw new ParsingException(INVALID_PAYLOAD);
    	// Build the ImageBlockReqZCL object with the received information.
		return new ImageBlockReqZCL(
				(rawPayload[1] & 0xFF),  							// Sequence number
				(rawPayload[3] & 0xFF),    							// Field control
				ByteUtils.byteArrayToShort(							// MANUFACTURER ID
						ByteUtils.swapByteArray(Arrays.copyOfRange(rawPayload, 4, 6))),
				ByteUtils.byteArrayToShort(							// IMAGE TYPE
						ByteUtils.swapByteArray(Arrays.copyOfRange(rawPayload, 6, 8))),
				ByteUtils.byteArrayToInt(							// FW VERSION
						ByteUtils.swapByteArray(Arrays.copyOfRange(rawPayload, 8, 12))),
				ByteUtils.byteArrayToInt(							// FILE OFFSET
						ByteUtils.swapByteArray(Arrays.copyOfRange(rawPayload, 12, 16))),
				rawPayload[16] & 0xFF	);							// MAXIMUM DATA SIZE
	}

	/**
	 * @return the fieldControl
	 */
	public int getFieldControl() {
		return fieldControl;
	}

	/**
	 * @param fieldControl the fieldControl to set
	 */
	public void setFieldControl(int fieldControl) {
		this.fieldControl = fieldControl;
	}

	/**
	 * @return the fileOffset
	 */
	public int getFileOffset() {
		return fileOffset;
	}

	/**
	 * @param fileOffset the fileOffset to set
	 */
	public void setFileOffset(int fileOffset) {
		this.fileOffset = fileOffset;
	}
	
	/**
	 * @return the maxDataSize
	 */
	public int getMaxDataSize() {
		return maxDataSize;
	}
	
	/**
	 * @param maxDataSize the maxDataSize to set
	 */
	public void setMaxDataSize(int maxDataSize) {
		this.maxDataSize = maxDataSize;
	}

	@Override
	public int getFrameControl() {
		return 0x01;
	}

	@Override
	public int getCommandID() {
		return 0x03;
	}

	/**
	 * Output is 14 bytes: field control 1, manufacturer 2, image type 2, version 4, offset 4 and
	 * max size 1. These match offsets 3..16 of a parsed payload.
	 */
	@Override
	protected byte[] getSpecificByteArray() {
		// Set the rest of the fields.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		// The catch is only there because write(byte[]) declares IOException. A
		// ByteArrayOutputStream does not throw it.
		try {
			// Field control.
			buffer.write(this.fieldControl & 0xFF);
			// Manufacturer ID (reversed).
			buffer.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(this.manufacturerId)));
			// Image Type (reversed).
			buffer.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(this.imageType)));
			// File version (reversed).
			buffer.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(this.fwFileVersion)));
			// File offset (reversed).
			buffer.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(this.fileOffset)));
			// Maximum data size.
			buffer.write(this.maxDataSize & 0xFF);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return buffer.toByteArray();
	}
}
