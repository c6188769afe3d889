package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.xbee.models.xbee3.firmware.XBee3OTAStatusEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Image Block Response: frame control 0x19 and command ID 0x05, at least 17 bytes even when the
 * status is ABORT. An ABORT status carries only the sequence number and status. Any other status
 * also carries image identity, offset and data.
 */
public class ImageBlockRespZCL extends ZigBeeDeviceObject {

	// Constants.
	private static final int PAYLOAD_SIZE = 17;
	
	private static final String INVALID_PAYLOAD = "Provided payload does not correspond to an 'Image Block Response'.";
	
	// Variables.
	private int status;
	
	private int fileOffset;
	
	private byte[] imageData;
	
	/**
	 * Used for ABORT. Manufacturer, image type, version and offset stay 0, and imageData stays
	 * null.
	 */
	public ImageBlockRespZCL(int frameId, int status) {
		super(frameId);
		this.status = status;
	}
	
	public ImageBlockRespZCL(int frameId, int status, short manufacturerId, short imageType, int fwFileVersion, int fileOffset, byte[] imageData) {
		super(frameId);
		this.status = status;
		this.manufacturerId = manufacturerId;
		this.imageType = imageType;
		this.fwFileVersion = fwFileVersion;
		this.fileOffset = fileOffset;
		this.imageData = imageData;
	}
	
	/**
	 * Generates a {@code ImageBlockRespZCL} object from the given payload.
	 * 
	 * <p>An Image Block response payload looks like this:</p>
	 * <ul>
	 *   <li>1 byte: Frame Control. Fixed to 0x19</li>
	 *   <li>1 byte: Sequence number. Used to match requests and responses</li>
	 *   <li>1 byte: Command ID. In this case 0x05</li>
	 *   <li>1 byte: Status</li>
	 *   <li>If status != Abort
	 *   <ul>
	 *     <li>2 bytes: Manufacturer ID</li>
	 *     <li>2 bytes: Image Type</li>
	 *     <li>4 bytes: File Version A version number associated with the image</li>
	 *     <li>4 bytes: File Offset</li>
	 *     <li>1 byte: Image data size</li>
	 *     <li>Remaining bytes: Image data</li>
	 *   </ul></li>
	 * </ul>
	 * 
	 * @param rawPayload The payload to parse.
	 * 
	 * @return The associated {@code ImageBlockRespZCL} object.
	 * 
	 * @throws ParsingException If the provided payload does not corresponds to an Image Block Response.
	 * @throws NullPointerException If {@code rawPayload == null}.
	 */
	public static ImageBlockRespZCL parsePayload(byte[] rawPayload) throws ParsingException {
		// Ensure the payload corresponds to an ImageBlockResponse.
    	if (rawPayload.length < PAYLOAD_SIZE || 
    			(rawPayload[0] != 0x19 /* Frame control */) ||
    			(rawPayload[2] != 0x05 /* Command ID */))
    		throw new ParsingException(INVALID_PAYLOAD);
    	
    	// Masked so the comparison with the enum value also holds for status bytes above 0x7F.
    	int status = rawPayload[3] & 0xFF;
    	
    	// On ABORT all bytes after the status are ignored.
    	if (status == XBee3OTAStatusEnum.ABORT.getValue()) {
    		// Build the ImageBlockRespZCL object with the received information.
    		return new ImageBlockRespZCL(
    				(rawPayload[1] & 0xFF), 						// Sequence number
    				status															// Status
    				);
    	}
    	
    	// Build the ImageBlockRespZCL object with the received information.
		return new ImageBlockRespZCL(
				(rawPayload[1] & 0xFF),  							// Sequence number
				status,															// Status
				ByteUtils.byteArrayToShort(							// MANUFACTURER ID
						ByteUtils.swapByteArray(Arrays.copyOfRange(rawPayload, 4, 6))),
				ByteUtils.byteArrayToShort(							// IMAGE TYPE
						ByteUtils.swapByteArray(Arrays.copyOfRange(rawPayload, 6, 8))),
				ByteUtils.byteArrayToInt(							// FW VERSION
						ByteUtils.swapByteArray(Arrays.copyOfRange(rawPayload, 8, 12))),
				ByteUtils.byteArrayToInt(							// FILE OFFSET
						ByteUtils.swapByteArray(Arrays.copyOfRange(rawPayload, 12, 16))),
				Arrays.copyOfRange(rawPayload, 17, rawPayload.length)	);	// IMAGE DATA
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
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
	 * @return the imageData
	 */
	public byte[] getImageData() {
		return imageData;
	}

	/**
	 * @param imageData the imageData to set
	 */
	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	@Override
	public int getFrameControl() {
		return 0x19;
	}

	@Override
	public int getCommandID() {
		return 0x05;
	}

	/**
	 * Non-ABORT output is status, 12 bytes of identity and offset, one size byte, then the data. A
	 * null imageData writes size 0 and no data. The size is one byte, so a 300-byte array writes
	 * 44.
	 */
	@Override
	public byte[] getSpecificByteArray() {
		// Set the rest of the fields.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		// The catch is only there because write(byte[]) declares IOException.
		try {
			// Status.
			buffer.write(this.status & 0xFF);
			
			// ABORT serializes as the status byte alone, using the same mask as parsing.
			if ((this.status & 0xFF) == XBee3OTAStatusEnum.ABORT.getValue())
	    		return buffer.toByteArray();
			
			// Manufacturer ID (reversed).
			buffer.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(this.manufacturerId)));
			// Image Type (reversed).
			buffer.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(this.imageType)));
			// File version (reversed).
			buffer.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(this.fwFileVersion)));
			// File offset (reversed).
			buffer.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(this.fileOffset)));
			// Image data size.
			buffer.write((this.imageData == null ? 0 : this.imageData.length) & 0xFF);
			// Image data.
			if (this.imageData != null)
				buffer.write(this.imageData);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return buffer.toByteArray();
	}
}
