package com.pelviza.xbee.packet.security;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Secure Session Response (0xAE): result of a secure session control.
 */
public class SecureSessionResponsePacket extends XBeeAPIPacket {

	// Variables.
	private final int responseType;
	private final XBee64BitAddress sourceAddress64;
	private final int status;

	/**
	 * Class constructor. Instantiates a new {@code SecureSessionResponsePacket}.
	 *
	 * @param responseType Response type.
	 * @param sourceAddress64 64-bit source address.
	 * @param status Status.
	 */
	public SecureSessionResponsePacket(int responseType, XBee64BitAddress sourceAddress64, int status) {
		super(XBeeAPIType.SECURE_SESSION_RESPONSE);
		this.responseType = responseType;
		this.sourceAddress64 = sourceAddress64;
		this.status = status;
	}

	/**
	 * Reads a {@code SecureSessionResponsePacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static SecureSessionResponsePacket createPacket(ByteBuffer data) {
		return new SecureSessionResponsePacket(readByte(data), new XBee64BitAddress(read(data, 8)), readByte(data));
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
		return bytes(responseType, sourceAddress64.getValue(), status);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("Response type", number(responseType, 1),
				"64-bit source address", hex(sourceAddress64.getValue()),
				"Status", number(status, 1));
	}
}
