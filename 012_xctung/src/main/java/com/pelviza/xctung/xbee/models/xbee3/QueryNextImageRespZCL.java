package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.xbee.models.xbee3.firmware.XBee3OTAStatusEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Query Next Image Response: frame control 0x19 and command ID 0x02, 16 bytes (4 bytes when the status is not SUCCESS). Image
 * identity and size are read only when the status is SUCCESS.
 */
public class QueryNextImageRespZCL extends ZigBeeDeviceObject {

	// Constants.
	private static final int PAYLOAD_SIZE = 16;
	
	private static final String INVALID_PAYLOAD = "Provided payload does not correspond to a 'Query Next Image Response'.";
	
	// Variables.
	private int status;
	
	private int imageSize;
	
	/**
	 * Used for statuses other than SUCCESS. Identity fields and imageSize stay 0.
	 */
	public QueryNextImageRespZCL(int frameId, int status) {
		super(frameId);
		this.status = status;
	}
	
	public QueryNextImageRespZCL(int frameId, int status, short manufacturerId, short imageType, int fwFileVersion, int imageSize) {
		super(frameId);
		this.status = status;
		this.manufacturerId = manufacturerId;
		this.imageType = imageType;
		this.fwFileVersion = fwFileVersion;
		this.imageSize = imageSize;
	}
	
	/**
	 * Generates a {@code QueryNextImageRespZCL} object from the given payload.
	 * 
	 * <p>A Query Next image response payload looks like this:</p>
	 * <ul>
	 *   <li>1 byte: Frame Control. Fixed to 0x19</li>
	 *   <li>1 byte: Sequence number. Used to match requests and responses</li>
	 *   <li>1 byte: Command ID. In this case 0x02</li>
	 *   <li>1 byte: Status</li>
	 *   <li>If status == Success
	 *   <ul>
	 *     <li>2 bytes: Manufacturer ID</li>
	 *     <li>2 bytes: Image Type</li>
	 *     <li>4 bytes: File Version A version number associated with the image</li>
	 *     <li>4 bytes: Image size</li>
	 *   </ul></li>
	 * </ul>
	 * 
	 * @param rawPayload The payload to parse.
	 * 
	 * @return The associated {@code QueryNextImageRespZCL} object.
	 * 
	 * @throws ParsingException If the provided payload does not corresponds to a Query Next Image Response.
	 * @throws NullPointerException If {@code rawPayload == null}.
	 */
	public static QueryNextImageRespZCL parsePayload(byte[] rawPayload) throws ParsingException {
		// Ensure the payload corresponds to a QueryNextImageResponse.
    	if ((rawPayload.length != PAYLOAD_SIZE && rawPayload.length != 4 /* Status only */) || 
    			(rawPayload[0] != 0x19 /* Frame control */) ||
    			(rawPayload[2] != 0x02 /* Command ID */))
    		throw new ParsingException(INVALID_PAYLOAD);
    	
    	// Masked to 0..255 before comparing with the enum value.
    	int status = rawPayload[3] & 0xFF;
    	
    	// Any status other than SUCCESS ignores bytes 4..15.
    	if (status != XBee3OTAStatusEnum.SUCCESS.getValue()) {
    		// Build the QueryNextImageResp object with the received information.
    		return new QueryNextImageRespZCL(
    				(rawPayload[1] & 0xFF), 				// Sequence number
    				status														// Status
    				);
    	}
    		
		if (rawPayload.length != PAYLOAD_SIZE)
			throw new ParsingException(INVALID_PAYLOAD);
		
		// Build the QueryNextImageResp object with the received information.
		return new QueryNextImageRespZCL(
				(rawPayload[1] & 0xFF),  							// Sequence number
				status,														// Status
				ByteUtils.byteArrayToShort(							// MANUFACTURER ID
						ByteUtils.swapByteArray(Arrays.copyOfRange(rawPayload, 4, 6))),
				ByteUtils.byteArrayToShort(							// IMAGE TYPE
						ByteUtils.swapByteArray(Arrays.copyOfRange(rawPayload, 6, 8))),
				ByteUtils.byteArrayToInt(							// FW VERSION
						ByteUtils.swapByteArray(Arrays.copyOfRange(rawPayload, 8, 12))),
				ByteUtils.byteArrayToInt(							// IMAGE SIZE
						ByteUtils.swapByteArray(Arrays.copyOfRange(rawPayload, 12, 16)))	);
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
	 * @return the imageSize
	 */
	public int getImageSize() {
		return imageSize;
	}
	
	/**
	 * @param imageSize the imageSize to set
	 */
	public void setImageSize(int imageSize) {
		this.imageSize = imageSize;
	}

	@Override
	public int getFrameControl() {
		return 0x19;
	}

	@Override
	public int getCommandID() {
		return 0x02;
	}

	@Override
	public byte[] getSpecificByteArray() {
		// Set the rest of the fields.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		// The catch is only there because write(byte[]) declares IOException.
		try {
			// Status.
			buffer.write(this.status & 0xFF);
			
			// A status other than SUCCESS serializes as the status byte alone. SUCCESS adds 12
			// bytes, each multi-byte field byte-reversed as in parsing.
			if ((this.status & 0xFF) == XBee3OTAStatusEnum.SUCCESS.getValue()) {
				// Manufacturer ID (reversed).
				buffer.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(this.manufacturerId)));
				// Image Type (reversed).
				buffer.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(this.imageType)));
				// File version (reversed).
				buffer.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(this.fwFileVersion)));
				// Image size (reversed).
				buffer.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(this.imageSize)));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return buffer.toByteArray();
	}
}
