package com.pelviza.xbee.packet.common;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Remote AT Command Request (0x17): reads or sets a setting of a remote device.
 */
public class RemoteATCommandPacket extends XBeeAPIPacket {

	// Variables.
	private final XBee64BitAddress destAddress64;
	private final XBee16BitAddress destAddress16;
	private final int transmitOptions;
	private final String command;
	private final byte[] parameter;

	/**
	 * Class constructor. Instantiates a new {@code RemoteATCommandPacket}.
	 *
	 * @param frameID Frame ID.
	 * @param destAddress64 64-bit destination address.
	 * @param destAddress16 16-bit destination address.
	 * @param transmitOptions Remote command options bit field.
	 * @param command AT command (2 characters).
	 * @param parameter Parameter value, empty to read.
	 */
	public RemoteATCommandPacket(int frameID, XBee64BitAddress destAddress64, XBee16BitAddress destAddress16,
			int transmitOptions, String command, byte[] parameter) {
		super(XBeeAPIType.REMOTE_AT_COMMAND_REQUEST, frameID);
		this.destAddress64 = destAddress64;
		this.destAddress16 = destAddress16;
		this.transmitOptions = transmitOptions;
		this.command = command;
		this.parameter = parameter;
	}

	/**
	 * Reads a {@code RemoteATCommandPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static RemoteATCommandPacket createPacket(ByteBuffer data) {
		return new RemoteATCommandPacket(readByte(data), new XBee64BitAddress(read(data, 8)),
				new XBee16BitAddress(read(data, 2)), readByte(data), readString(data, 2), readRest(data));
	}

	/**
	 * Returns the 64-bit destination address.
	 *
	 * @return The 64-bit destination address.
	 */
	public XBee64BitAddress get64bitAddress() {
		return destAddress64;
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(destAddress64.getValue(), destAddress16.getValue(), transmitOptions, command, parameter);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("64-bit dest. address", hex(destAddress64.getValue()),
				"16-bit dest. address", hex(destAddress16.getValue()),
				"Remote command options", number(transmitOptions, 1),
				"AT command", text(command),
				"Parameter value", hex(parameter));
	}
}
