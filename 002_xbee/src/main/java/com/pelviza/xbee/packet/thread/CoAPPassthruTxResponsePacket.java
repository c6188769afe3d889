package com.pelviza.xbee.packet.thread;

import java.net.Inet6Address;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;

import com.pelviza.xbee.models.TLV;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * CoAP Passthru TX Response (0x1E): the host answer to a CoAP request
 * received through the device.
 */
public class CoAPPassthruTxResponsePacket extends XBeeAPIPacket {

	// Variables.
	private final Inet6Address destAddress;
	private final int code;
	private final byte[] token;
	private final List<TLV> options;
	private final byte[] payload;

	/**
	 * Class constructor. Instantiates a new {@code CoAPPassthruTxResponsePacket}.
	 *
	 * @param frameID Frame ID.
	 * @param destAddress Destination IPv6 address.
	 * @param code Response code.
	 * @param token Token of the request answered.
	 * @param options CoAP options.
	 * @param payload Data of the response.
	 */
	public CoAPPassthruTxResponsePacket(int frameID, Inet6Address destAddress, int code, byte[] token,
			List<TLV> options, byte[] payload) {
		super(XBeeAPIType.COAP_PASSTHRU_TX_RESPONSE, frameID);
		this.destAddress = destAddress;
		this.code = code;
		this.token = token;
		this.options = options;
		this.payload = payload;
	}

	/**
	 * Reads a {@code CoAPPassthruTxResponsePacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static CoAPPassthruTxResponsePacket createPacket(ByteBuffer data) {
		return new CoAPPassthruTxResponsePacket(readByte(data), readIPv6Address(data), readByte(data),
				read(data, readByte(data)), readOptions(data), readRest(data));
	}

	/**
	 * Returns the token of the request answered.
	 *
	 * @return The token of the request answered.
	 */
	public byte[] getToken() {
		return token;
	}

	/**
	 * Returns the CoAP options.
	 *
	 * @return The CoAP options.
	 */
	public List<TLV> getOptions() {
		return options;
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(destAddress.getAddress(), code, token.length, token, optionsBytes(options).length,
				optionsBytes(options), payload);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("Destination address", destAddress.getHostAddress(),
				"Response code", number(code, 1),
				"Token length", number(token.length, 1),
				"Token", hex(token),
				"Options length", number(optionsBytes(options).length, 1),
				"Options", hex(optionsBytes(options)),
				"Payload data", hex(payload));
	}
}
