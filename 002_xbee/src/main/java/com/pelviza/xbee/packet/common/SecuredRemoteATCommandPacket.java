package com.pelviza.xbee.packet.common;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Secure Remote AT Command Request (0x18): a remote AT command that carries
 * the password of the remote device.
 */
public class SecuredRemoteATCommandPacket extends XBeeAPIPacket {

	// Variables.
	private final XBee64BitAddress destAddress64;
	private final XBee16BitAddress destAddress16;
	private final int transmitOptions;
	private final String password;
	private final String command;
	private final byte[] parameter;

	/**
	 * Class constructor. Instantiates a new {@code SecuredRemoteATCommandPacket}.
	 *
	 * @param frameID Frame ID.
	 * @param destAddress64 64-bit destination address.
	 * @param destAddress16 16-bit destination address.
	 * @param transmitOptions Remote command options bit field.
	 * @param password Password of the remote device.
	 * @param command AT command (2 characters).
	 * @param parameter Parameter value, empty to read.
	 */
	public SecuredRemoteATCommandPacket(int frameID, XBee64BitAddress destAddress64,
			XBee16BitAddress destAddress16, int transmitOptions, String password, String command, byte[] parameter) {
		super(XBeeAPIType.SECURED_REMOTE_AT_COMMAND_REQUEST, frameID);
		this.destAddress64 = destAddress64;
		this.destAddress16 = destAddress16;
		this.transmitOptions = transmitOptions;
		this.password = password;
		this.command = command;
		this.parameter = parameter;
	}

	/**
	 * Reads a {@code SecuredRemoteATCommandPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static SecuredRemoteATCommandPacket createPacket(ByteBuffer data) {
		return new SecuredRemoteATCommandPacket(readByte(data), new XBee64BitAddress(read(data, 8)),
				new XBee16BitAddress(read(data, 2)), readByte(data), readString(data, readByte(data)),
				readString(data, 2), readRest(data));
	}

	/**
	 * Returns the 64-bit destination address.
	 *
	 * @return The 64-bit destination address.
	 */
	public XBee64BitAddress get64bitAddress() {
		return destAddress64;
	}

	/**
	 * Returns the password.
	 *
	 * @return The password.
	 */
	public String getPassword() {
		return password;
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(destAddress64.getValue(), destAddress16.getValue(), transmitOptions, password.length(),
				password, command, parameter);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("64-bit dest. address", hex(destAddress64.getValue()),
				"16-bit dest. address", hex(destAddress16.getValue()),
				"Remote command options", number(transmitOptions, 1),
				"Password length", number(password.length(), 1),
				"Password", text(password),
				"AT command", text(command),
				"Parameter value", hex(parameter));
	}
}
