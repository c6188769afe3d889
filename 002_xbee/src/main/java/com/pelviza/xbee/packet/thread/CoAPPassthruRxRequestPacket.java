package com.pelviza.xbee.packet.thread;

import java.net.Inet6Address;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;

import com.pelviza.xbee.models.TLV;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * CoAP Passthru RX Request (0x9D): a CoAP request received by the device and
 * passed to the host.
 */
public class CoAPPassthruRxRequestPacket extends XBeeAPIPacket {

	// Variables.
	private final Inet6Address sourceAddress;
	private final int code;
	private final byte[] token;
	private final String uri;
	private final List<TLV> options;
	private final byte[] payload;

	/**
	 * Class constructor. Instantiates a new {@code CoAPPassthruRxRequestPacket}.
	 *
	 * @param sourceAddress Source IPv6 address.
	 * @param code Request method code.
	 * @param token Token of the request.
	 * @param uri URI of the request.
	 * @param options CoAP options.
	 * @param payload Data of the request.
	 */
	public CoAPPassthruRxRequestPacket(Inet6Address sourceAddress, int code, byte[] token, String uri,
			List<TLV> options, byte[] payload) {
		super(XBeeAPIType.COAP_PASSTHRU_RX_REQUEST);
		this.sourceAddress = sourceAddress;
		this.code = code;
		this.token = token;
		this.uri = uri;
		this.options = options;
		this.payload = payload;
	}

	/**
	 * Reads a {@code CoAPPassthruRxRequestPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static CoAPPassthruRxRequestPacket createPacket(ByteBuffer data) {
		return new CoAPPassthruRxRequestPacket(readIPv6Address(data), readByte(data), read(data, readByte(data)),
				readString(data, readByte(data)), readOptions(data), readRest(data));
	}

	/**
	 * Returns the token of the request.
	 *
	 * @return The token of the request.
	 */
	public byte[] getToken() {
		return token;
	}

	/**
	 * Returns the URI of the request.
	 *
	 * @return The URI of the request.
	 */
	public String getURI() {
		return uri;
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
		return bytes(sourceAddress.getAddress(), code, token.length, token, uri.length(), uri,
				optionsBytes(options).length, optionsBytes(options), payload);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("Source address", sourceAddress.getHostAddress(),
				"Method", number(code, 1),
				"Token length", number(token.length, 1),
				"Token", hex(token),
				"URI length", number(uri.length(), 1),
				"URI", text(uri),
				"Options length", number(optionsBytes(options).length, 1),
				"Options", hex(optionsBytes(options)),
				"Payload data", hex(payload));
	}
}
