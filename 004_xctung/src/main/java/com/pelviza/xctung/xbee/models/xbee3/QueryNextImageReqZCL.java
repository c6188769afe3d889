package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * This class corresponds to the "Query Next Image Request" Zigbee Cluster Library
 * command.
 */
public class QueryNextImageReqZCL extends ZigBeeDeviceObject {
	
	// Constants.
	private static final int PAYLOAD_SIZE = 12;
	/**
	 * parsePayload needs exactly 12 bytes.
	 */
	private static final String INVALID_PAYLOAD = "Provided payload does not correspond to a 'Query Next Image Request'.";
	
	// Variables.
	private int fieldControl;
	
	/**
	 * Class constructor.
	 * 
	 * @param transactionsSeqNum Transaction sequence number.
	 * @param fieldControl The field control for the query request.
	 * @param manufacturerId The manufacturer ID.
	 * @param imageType The image type of the requested firmware file.
	 * @param fwFileVersion The firmware file version.
	 */
	public QueryNextImageReqZCL(int transactionsSeqNum, int fieldControl, short manufacturerId, short imageType, int fwFileVersion) {
		super(transactionsSeqNum);
		
		this.fieldControl = fieldControl;
		this.manufacturerId = manufacturerId;
		this.imageType = imageType;
		this.fwFileVersion = fwFileVersion;
	}
	
	/**
	 * Parses the given payload and converts it into a 'Query Next Image Request' object.
	 * 
	 * @param payload The payload to parse.
	 * @return The corresponding 'Query Next Image Request' object.
	 * 
	 * @throws ParsingException If the provided payload does not correspond to a 'Query Next Image Request' frame.
	 * @throws NullPointerException If the provided payload is null.
	 */
	public static QueryNextImageReqZCL parsePayload(byte[] payload) throws ParsingException {
		// Unlike the responses, this request uses frame control 1 at byte 0 and command 1 at byte
		// 2. Byte 3 is the field control, 4-5 manufacturer, 6-7 image type and 8-11 version,
		// little-endian.
		if (payload.length != PAYLOAD_SIZE || payload[0] != 1 || payload[2] != 1)
			throw new ParsingException(INVALID_PAYLOAD);
		
		return new QueryNextImageReqZCL(payload[1] & 0xFF,
				payload[3] & 0xFF,
				ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 4, 6))),
				ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 6, 8))),
				ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 8, 12))));
	}
	
	/**
	 * Returns the field control of the query request.
	 * 
	 * @return The field control of the query request.
	 */
	public int getFieldControl() {
		return fieldControl;
	}
	
	/**
	 * Sets the field control of the query request.
	 * 
	 * @param fieldControl The field control of the query request.
	 */
	public void setFieldControl(int fieldControl) {
		this.fieldControl = fieldControl;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.ZigBeeDeviceObject#getFrameControl()
	 */
	@Override
	public int getFrameControl() {
		// Must match the byte 0 check in parsePayload.
		return 1;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.ZigBeeDeviceObject#getCommandID()
	 */
	@Override
	public int getCommandID() {
		// Must match the byte 2 check in parsePayload.
		return 1;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.ZigBeeDeviceObject#getSpecificByteArray()
	 */
	@Override
	protected byte[] getSpecificByteArray() {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		
		try {
			// The order mirrors parsePayload from byte 3 onward; the field control keeps only its
			// low 8 bits.
			frame.write(fieldControl & 0xFF);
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
