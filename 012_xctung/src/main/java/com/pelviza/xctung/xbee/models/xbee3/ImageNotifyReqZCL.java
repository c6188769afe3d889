package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Image Notify Request: exactly 13 bytes, frame control 0x19 and command ID 0x00. Payload type and
 * jitter are single bytes. Manufacturer ID sits at 5..6, image type at 7..8 and version at 9..12,
 * each byte-reversed relative to ByteUtils order.
 */
public class ImageNotifyReqZCL extends ZigBeeDeviceObject {

	// Constants.
	private static final int PAYLOAD_SIZE = 13;
	
	private static final String INVALID_PAYLOAD = "Provided payload does not correspond to a 'Image Notify Request'.";
	
	// Variables.
	private int payloadType;
	
	private int queryJitter;
	
	/**
	 * frameId is the sequence number. All other values are stored as given, with no range checks.
	 */
	public ImageNotifyReqZCL(int frameId, int payloadType, int queryJitter, short manufacturerId, short imageType, int fwFileVersion) {
		super(frameId);
		this.payloadType = payloadType;
		this.queryJitter = queryJitter;
		this.manufacturerId = manufacturerId;
		this.imageType = imageType;
		this.fwFileVersion = fwFileVersion;
	}
	
	/**
	 * Generates a {@code ImageNotifyReqZCL} object from the given payload.
	 * 
	 * <p>An Image Notify request payload looks like this:</p>
	 * <ul>
	 *   <li>1 byte: Frame Control. Fixed to 0x19</li>
	 *   <li>1 byte: Sequence number. Used to match requests and responses</li>
	 *   <li>1 byte: Command ID. In this case 0x00</li>
	 *   <li>1 byte: Payload type</li>
	 *   <li>1 byte: Query jitter</li>
	 *   <li>2 bytes: Manufacturer ID</li>
	 *   <li>2 bytes: Image Type</li>
	 *   <li>4 bytes: File Version A version number associated with the image</li>
	 * </ul>
	 * 
	 * @param rawPayload The payload to parse.
	 * 
	 * @return The associated {@code ImageNotifyReqZCL} object.
	 * 
	 * @throws ParsingException If the provided payload does not corresponds to a Image Notify Request.
	 * @throws NullPointerException If {@code rawPayload == null}.
	 */
	public static ImageNotifyReqZCL parsePayload(byte[] rawPayload) throws ParsingException {
		// Ensure the payload corresponds to a ImageNotifyRequest.
    	if (rawPayload.length != PAYLOAD_SIZE || 
    			(rawPayload[0] != 0x19 /* Frame control */) ||
    			(rawPayload[2] != 0x00 /* Command ID */))
    		throw new ParsingException(INVALID_PAYLOAD);
    	// Build the ImageNotifyReqZCL object with the received information.
		return new ImageNotifyReqZCL(
				(rawPayload[1] & 0xFF),  							// Sequence number
				(rawPayload[3] & 0xFF),    							// Payload type
				(rawPayload[4] & 0xFF),    							// Query jitter
				ByteUtils.byteArrayToShort(							// MANUFACTURER ID
						ByteUtils.swapByteArray(Arrays.copyOfRange(rawPayload, 5, 7))),
				ByteUtils.byteArrayToShort(							// IMAGE TYPE
						ByteUtils.swapByteArray(Arrays.copyOfRange(rawPayload, 7, 9))),
				ByteUtils.byteArrayToInt(							// FW VERSION
						ByteUtils.swapByteArray(Arrays.copyOfRange(rawPayload, 9, 13)))	);
	}

	/**
	 * @return the payloadType
	 */
	public int getPayloadType() {
		return payloadType;
	}

	/**
	 * @param payloadType the payloadType to set
	 */
	public void setPayloadType(int payloadType) {
		this.payloadType = payloadType;
	}

	/**
	 * @return the queryJitter
	 */
	public int getQueryJitter() {
		return queryJitter;
	}

	/**
	 * @param queryJitter the queryJitter to set
	 */
	public void setQueryJitter(int queryJitter) {
		this.queryJitter = queryJitter;
	}

	@Override
	public int getFrameControl() {
		return 0x19;
	}

	@Override
	public int getCommandID() {
		return 0x00;
	}

	/**
	 * Produces 10 bytes mirroring payload offsets 3..12. payloadType and queryJitter keep only
	 * their low 8 bits, so 0x1FF writes 0xFF.
	 */
	@Override
	public byte[] getSpecificByteArray() {
		// Set the rest of the fields.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		// The catch is only there because write(byte[]) declares IOException.
		try {
			// Payload type.
			buffer.write(this.payloadType & 0xFF);
			// Query jitter.
			buffer.write(this.queryJitter & 0xFF);
			// Manufacturer ID (reversed).
			buffer.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(this.manufacturerId)));
			// Image Type (reversed).
			buffer.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(this.imageType)));
			// File version (reversed).
			buffer.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(this.fwFileVersion)));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return buffer.toByteArray();
	}
}
