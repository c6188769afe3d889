package com.pelviza.xbee.packet.common;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * AT Command Response (0x88): answer of the local device to an AT command.
 */
public class ATCommandResponsePacket extends XBeeAPIPacket {

	// Variables.
	private final String command;
	private final int status;
	private final byte[] commandData;

	/**
	 * Class constructor. Instantiates a new {@code ATCommandResponsePacket}.
	 *
	 * @param frameID Frame ID.
	 * @param command AT command (2 characters).
	 * @param status Command status.
	 * @param commandData Value of the setting, if read.
	 */
	public ATCommandResponsePacket(int frameID, String command, int status, byte[] commandData) {
		super(XBeeAPIType.AT_COMMAND_RESPONSE, frameID);
		this.command = command;
		this.status = status;
		this.commandData = commandData;
	}

	/**
	 * Reads an {@code ATCommandResponsePacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static ATCommandResponsePacket createPacket(ByteBuffer data) {
		return new ATCommandResponsePacket(readByte(data), readString(data, 2), readByte(data), readRest(data));
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(command, status, commandData);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("AT command", text(command),
				"Command status", described(status, ATCommandStatus.get(status).getDescription()),
				"Command data", hex(commandData));
	}
}
