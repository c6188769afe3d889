package com.pelviza.xbee.packet.security;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Secure Session Control (0x2E): opens or closes a secure session with a
 * remote device.
 */
public class SecureSessionControlPacket extends XBeeAPIPacket {

	// Variables.
	private final XBee64BitAddress destAddress64;
	private final int options;
	private final int timeout;
	private final String password;

	/**
	 * Class constructor. Instantiates a new {@code SecureSessionControlPacket}.
	 *
	 * @param destAddress64 64-bit destination address.
	 * @param options Options (open, close, ...).
	 * @param timeout Session timeout.
	 * @param password Password of the remote device.
	 */
	public SecureSessionControlPacket(XBee64BitAddress destAddress64, int options, int timeout,
			String password) {
		super(XBeeAPIType.SECURE_SESSION_CONTROL);
		this.destAddress64 = destAddress64;
		this.options = options;
		this.timeout = timeout;
		this.password = password;
	}

	/**
	 * Reads a {@code SecureSessionControlPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static SecureSessionControlPacket createPacket(ByteBuffer data) {
		return new SecureSessionControlPacket(new XBee64BitAddress(read(data, 8)), readByte(data), readShort(data),
				readString(data, data.remaining()));
	}

	/**
	 * Returns the 64-bit destination address.
	 *
	 * @return The 64-bit destination address.
	 */
	public XBee64BitAddress get64bitDestinationAddress() {
		return destAddress64;
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(destAddress64.getValue(), options, twoBytes(timeout), password);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("64-bit dest. address", hex(destAddress64.getValue()),
				"Options", number(options, 1),
				"Timeout", number(timeout, 2),
				"Password", text(password));
	}
}
