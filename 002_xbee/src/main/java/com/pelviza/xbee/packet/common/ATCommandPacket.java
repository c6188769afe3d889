package com.pelviza.xbee.packet.common;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * AT Command (0x08): reads or sets a setting of the local device and applies
 * it.
 */
public class ATCommandPacket extends XBeeAPIPacket {

	// Variables.
	private final String command;
	private final byte[] parameter;

	/**
	 * Class constructor. Instantiates a new {@code ATCommandPacket}.
	 *
	 * @param frameID Frame ID.
	 * @param command AT command (2 characters).
	 * @param parameter Parameter value, empty to read.
	 */
	public ATCommandPacket(int frameID, String command, byte[] parameter) {
		this(XBeeAPIType.AT_COMMAND, frameID, command, parameter);
	}

	/**
	 * Class constructor for the AT command frame types.
	 *
	 * @param apiID Frame type.
	 * @param frameID Frame ID.
	 * @param command AT command (2 characters).
	 * @param parameter Parameter value, empty to read.
	 */
	protected ATCommandPacket(XBeeAPIType apiID, int frameID, String command, byte[] parameter) {
		super(apiID, frameID);
		this.command = command;
		this.parameter = parameter;
	}

	/**
	 * Reads an {@code ATCommandPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static ATCommandPacket createPacket(ByteBuffer data) {
		return new ATCommandPacket(readByte(data), readString(data, 2), readRest(data));
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(command, parameter);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("AT command", text(command),
				"Parameter value", hex(parameter));
	}
}
