package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Query Next Image Request: frame control 0x01 and command ID 0x01, 12 bytes, or 14 when field
 * control 1 adds a hardware version after the file version.
 */
public class QueryNextImageReqZCL extends ZigBeeDeviceObject {

	// Constants.
	private static final int PAYLOAD_SIZE = 12;
	
	private static final String INVALID_PAYLOAD = "Provided payload does not correspond to a 'Query Next Image Request'.";
	
	// Variables.
	private int fieldControl;
	
	private short hwVersion;
	
	public QueryNextImageReqZCL(int frameId, int fieldControl, short manufacturerId, short imageType, int fwFileVersion, short hwVersion) {
		super(frameId);
		this.fieldControl = fieldControl;
		this.manufacturerId = manufacturerId;
		this.imageType = imageType;
		this.fwFileVersion = fwFileVersion;
		// -1 means no hardware version. The field then keeps its default of 0.
		if (hwVersion != -1) this.hwVersion = hwVersion;
	}
	
	/**
	 * Generates a {@code QueryNextImageReqZCL} object from the given payload.
	 * 
	 * <p>An Query Next Image request payload looks like this:</p>
	 * <ul>
	 *   <li>1 byte: Frame Control. Fixed to 0x01</li>
	 *   <li>1 byte: Sequence number. Used to match requests and responses</li>
	 *   <li>1 byte: Command ID. In this case 0x01</li>
	 *   <li>1 byte: Field control</li>
	 *   <li>2 bytes: Manufacturer ID</li>
	 *   <li>2 bytes: Image Type</li>
	 *   <li>4 bytes: File Version A version number associated with the image</li>
	 *   <li>If Field control == 0x01
	 *   <ul>
	 *     <li>2 bytes: Hardware version</li>
	 *   </ul></li>
	 * </ul>
	 * 
	 * @param rawPayload The payload to parse.
	 * 
	 * @return The associated {@code QueryNextImageReqZCL} object.
	 * 
	 * @throws ParsingException If the provided payload does not corresponds to a Query Next Image Request.
	 * @throws NullPointerException If {@code rawPayload == null}.
	 */
	public static QueryNextImageReqZCL parsePayload(byte[] rawPayload) throws ParsingException {
		// Ensure the payload corresponds to a QueryNextImageRequest.
    	if (rawPayload.length < PAYLOAD_SIZE || 
    			(rawPayload[0] != 0x01 /* Frame control */) ||
    			(rawPayload[2] != 0x01 /* Command ID */))
    		throw new ParsingException(INVALID_PAYLOAD);
    	
    	int fieldControl = rawPayload[3] & 0xFF;
    	if (rawPayload.length != (fieldControl == 1 ? PAYLOAD_SIZE + 2 : PAYLOAD_SIZE))
    		throw new ParsingException(INVALID_PAYLOAD);
    	
    	// -1 signals absence to the constructor. It is replaced only when field control is exactly
    	// 1.
    	short hwVersion = -1;
    	if (fieldControl == 1) {
    		hwVersion = ByteUtils.byteArrayToShort(							// HW VERSION
					ByteUtils.swapByteArray(Arrays.copyOfRange(rawPayload, 12, 14)));
    	}
    	
		// Build the QueryNextImageReqZCL object with the received information.
		return new QueryNextImageReqZCL(
				(rawPayload[1] & 0xFF),  							// Sequence number
				fieldControl,										// Field control
				ByteUtils.byteArrayToShort(							// MANUFACTURER ID
						ByteUtils.swapByteArray(Arrays.copyOfRange(rawPayload, 4, 6))),
				ByteUtils.byteArrayToShort(							// IMAGE TYPE
						ByteUtils.swapByteArray(Arrays.copyOfRange(rawPayload, 6, 8))),
				ByteUtils.byteArrayToInt(							// FW VERSION
						ByteUtils.swapByteArray(Arrays.copyOfRange(rawPayload, 8, 12))),
				hwVersion);		// HARDWARE VERSION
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
	 * @return the hwVersion
	 */
	public short getHardwareVersion() {
		return hwVersion;
	}

	/**
	 * @param hwVersion the hwVersion to set
	 */
	public void setHardwareVersion(short hwVersion) {
		this.hwVersion = hwVersion;
	}

	@Override
	public int getFrameControl() {
		return 0x01;
	}

	@Override
	public int getCommandID() {
		return 0x01;
	}

	/**
	 * Output is 9 bytes, or 11 when the hardware version is present, mirroring payload offsets
	 * from 3.
	 */
	@Override
	protected byte[] getSpecificByteArray() {
		// Set the rest of the fields.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		// The catch is only there because write(byte[]) declares IOException.
		try {
			// Field control.
			int fc = this.fieldControl & 0xFF;
			buffer.write(fc);
			// Manufacturer ID (reversed).
			buffer.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(this.manufacturerId)));
			// Image Type (reversed).
			buffer.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(this.imageType)));
			// File version (reversed).
			buffer.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(this.fwFileVersion)));
			
			// Only field control exactly 0x01 adds the 2-byte hardware version. Other values,
			// including ones with bit 0 set, leave it out.
			if (fc == 0x01)
				// Hardware version (reversed).
				buffer.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(this.hwVersion)));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return buffer.toByteArray();
	}
}
