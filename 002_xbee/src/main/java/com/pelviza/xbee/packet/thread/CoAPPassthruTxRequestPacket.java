package com.pelviza.xbee.packet.thread;

import java.net.Inet6Address;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;

import com.pelviza.xbee.models.TLV;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * CoAP Passthru TX Request (0x1D): a CoAP request the host sends through
 * the device.
 */
public class CoAPPassthruTxRequestPacket extends XBeeAPIPacket {

	// Variables.
	private final Inet6Address destAddress;
	private final int code;
	private final String uri;
	private final List<TLV> options;
	private final byte[] payload;

	/**
	 * Class constructor. Instantiates a new {@code CoAPPassthruTxRequestPacket}.
	 *
	 * @param frameID Frame ID.
	 * @param destAddress Destination IPv6 address.
	 * @param code Request method code.
	 * @param uri URI of the request.
	 * @param options CoAP options.
	 * @param payload Data of the request.
	 */
	public CoAPPassthruTxRequestPacket(int frameID, Inet6Address destAddress, int code, String uri,
			List<TLV> options, byte[] payload) {
		super(XBeeAPIType.COAP_PASSTHRU_TX_REQUEST, frameID);
		this.destAddress = destAddress;
		this.code = code;
		this.uri = uri;
		this.options = options;
		this.payload = payload;
	}

	/**
	 * Reads a {@code CoAPPassthruTxRequestPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static CoAPPassthruTxRequestPacket createPacket(ByteBuffer data) {
		return new CoAPPassthruTxRequestPacket(readByte(data), readIPv6Address(data), readByte(data),
				readString(data, readByte(data)), readOptions(data), readRest(data));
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
		return bytes(destAddress.getAddress(), code, uri.length(), uri, optionsBytes(options).length,
				optionsBytes(options), payload);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("Destination address", destAddress.getHostAddress(),
				"Method", number(code, 1),
				"URI length", number(uri.length(), 1),
				"URI", text(uri),
				"Options length", number(optionsBytes(options).length, 1),
				"Options", hex(optionsBytes(options)),
				"Payload data", hex(payload));
	}
}
