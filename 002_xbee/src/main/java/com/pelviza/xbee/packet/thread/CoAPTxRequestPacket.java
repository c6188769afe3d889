package com.pelviza.xbee.packet.thread;

import java.net.Inet6Address;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.HTTPMethodEnum;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * CoAP TX Request (0x1C): sends a CoAP request to an IPv6 address.
 */
public class CoAPTxRequestPacket extends XBeeAPIPacket {

	// Variables.
	private final Inet6Address destAddress;
	private final int transmitOptions;
	private final HTTPMethodEnum method;
	private final String uri;
	private final byte[] payload;

	/**
	 * Class constructor. Instantiates a new {@code CoAPTxRequestPacket}.
	 *
	 * @param frameID Frame ID.
	 * @param destAddress Destination IPv6 address.
	 * @param transmitOptions Transmit options bit field.
	 * @param method Request method.
	 * @param uri URI of the request.
	 * @param payload Data of the request.
	 */
	public CoAPTxRequestPacket(int frameID, Inet6Address destAddress, int transmitOptions,
			HTTPMethodEnum method, String uri, byte[] payload) {
		super(XBeeAPIType.COAP_TX_REQUEST, frameID);
		this.destAddress = destAddress;
		this.transmitOptions = transmitOptions;
		this.method = method;
		this.uri = uri;
		this.payload = payload;
	}

	/**
	 * Reads a {@code CoAPTxRequestPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static CoAPTxRequestPacket createPacket(ByteBuffer data) {
		return new CoAPTxRequestPacket(readByte(data), readIPv6Address(data), readByte(data),
				known(HTTPMethodEnum.get(readByte(data)), "method"), readString(data, readByte(data)), readRest(data));
	}

	/**
	 * Returns the URI of the request.
	 *
	 * @return The URI of the request.
	 */
	public String getURI() {
		return uri;
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(destAddress.getAddress(), transmitOptions, method.getID(), uri.length(), uri, payload);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("Destination address", destAddress.getHostAddress(),
				"Transmit options", number(transmitOptions, 1),
				"Method", described(method.getID(), method.getDescription()),
				"URI length", number(uri.length(), 1),
				"URI", text(uri),
				"Payload data", hex(payload));
	}
}
