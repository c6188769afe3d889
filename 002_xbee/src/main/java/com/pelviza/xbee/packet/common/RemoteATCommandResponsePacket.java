package com.pelviza.xbee.packet.common;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Remote Command Response (0x97): answer of a remote device to a remote AT
 * command.
 */
public class RemoteATCommandResponsePacket extends XBeeAPIPacket {

	// Variables.
	private final XBee64BitAddress sourceAddress64;
	private final XBee16BitAddress sourceAddress16;
	private final String command;
	private final int status;
	private final byte[] commandData;

	/**
	 * Class constructor. Instantiates a new {@code RemoteATCommandResponsePacket}.
	 *
	 * @param frameID Frame ID.
	 * @param sourceAddress64 64-bit source address.
	 * @param sourceAddress16 16-bit source address.
	 * @param command AT command (2 characters).
	 * @param status Command status.
	 * @param commandData Value of the setting, if read.
	 */
	public RemoteATCommandResponsePacket(int frameID, XBee64BitAddress sourceAddress64,
			XBee16BitAddress sourceAddress16, String command, int status, byte[] commandData) {
		super(XBeeAPIType.REMOTE_COMMAND_RESPONSE, frameID);
		this.sourceAddress64 = sourceAddress64;
		this.sourceAddress16 = sourceAddress16;
		this.command = command;
		this.status = status;
		this.commandData = commandData;
	}

	/**
	 * Reads a {@code RemoteATCommandResponsePacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static RemoteATCommandResponsePacket createPacket(ByteBuffer data) {
		return new RemoteATCommandResponsePacket(readByte(data), new XBee64BitAddress(read(data, 8)),
				new XBee16BitAddress(read(data, 2)), readString(data, 2), readByte(data), readRest(data));
	}

	/**
	 * Returns the 64-bit source address.
	 *
	 * @return The 64-bit source address.
	 */
	public XBee64BitAddress get64bitSourceAddress() {
		return sourceAddress64;
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(sourceAddress64.getValue(), sourceAddress16.getValue(), command, status, commandData);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("64-bit source address", hex(sourceAddress64.getValue()),
				"16-bit source address", hex(sourceAddress16.getValue()),
				"AT command", text(command),
				"Command status", described(status, ATCommandStatus.get(status).getDescription()),
				"Command data", hex(commandData));
	}
}
