package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xctung.firmware.exceptions.ParsingException;

import java.io.ByteArrayOutputStream;

/**
 * Default Response to a ZCL OTA command. parsePayload accepts exactly 5 bytes with frame control
 * 0x00 and command ID 0x0B, and throws ParsingException for anything else. Fields are masked with
 * 0xFF, so a status byte 0x95 reads as 149, not -107.
 */
public class DefaultResponseZCL extends ZigBeeDeviceObject {

	// Constants.
	private static final int PAYLOAD_SIZE = 5;
	
	private static final String INVALID_PAYLOAD = "Provided payload does not correspond to a 'Default Response'.";
	
	// Variables.
	private int zclOTACommand;
	
	private int status;
	
	/**
	 * frameId carries the ZCL sequence number, which matches this response to its request.
	 */
	public DefaultResponseZCL(int frameId, int zclOTACommand, int status) {
		super(frameId);
		this.zclOTACommand = zclOTACommand;
		this.status = status;
	}
	
	/**
	 * Generates a {@code DefaultResponseZCL} object from the given payload.
	 * 
	 * <p>A Default response payload looks like this:</p>
	 * <ul>
	 *   <li>1 byte: Frame Control. Fixed to 0x00</li>
	 *   <li>1 byte: Sequence number. Used to match requests and responses</li>
	 *   <li>1 byte: Command ID. In this case 0x0B</li>
	 *   <li>1 byte: The ZCL OTA command this response is related to</li>
	 *   <li>1 byte: OTA status</li>
	 * </ul>
	 * 
	 * @param rawPayload The payload to parse.
	 * 
	 * @return The associated {@code DefaultResponseZCL} object.
	 * 
	 * @throws ParsingException If the provided payload does not corresponds to a Default Response.
	 * @throws NullPointerException If {@code rawPayload == null}.
	 */
	public static DefaultResponseZCL parsePayload(byte[] rawPayload) throws ParsingException {
		// Ensure the payload corresponds to a DefaultResponse.
    	if (rawPayload.length != PAYLOAD_SIZE || 
    			(rawPayload[0] != 0x00 /* Frame control */) ||
    			(rawPayload[2] != 0x0B /* Command ID */))
    		throw new ParsingException(INVALID_PAYLOAD);
    	// Build the DefaultResponseZCL object with the received information.
		return new DefaultResponseZCL(
				(rawPayload[1] & 0xFF),  	// Sequence number
				(rawPayload[3] & 0xFF),    	// ZCL OTA command
				(rawPayload[4] & 0xFF));	// Status
	}

	/**
	 * @return the zclOTACommand
	 */
	public int getZCLOTACommand() {
		return zclOTACommand;
	}

	/**
	 * @param zclOTACommand the zclOTACommand to set
	 */
	public void setZCLOTACommand(int zclOTACommand) {
		this.zclOTACommand = zclOTACommand;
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
	 * Must stay equal to the byte parsePayload checks at offset 0, or serialized frames would not
	 * parse back.
	 */
	@Override
	public int getFrameControl() {
		return 0x00;
	}

	@Override
	public int getCommandID() {
		return 0x0B;
	}

	/**
	 * Holds only the bytes after frame control, sequence number and command ID: command then
	 * status, 2 bytes in all. No try block is needed because ByteArrayOutputStream.write(int)
	 * declares no checked exception.
	 */
	@Override
	protected byte[] getSpecificByteArray() {
		// Set the rest of the fields.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// ZCL OTA Command.
		buffer.write(this.zclOTACommand & 0xFF);
		// Status.
		buffer.write(this.status & 0xFF);
		
		return buffer.toByteArray();
	}
}
