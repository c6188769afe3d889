package com.pelviza.xbee.packet.thread;

import java.net.Inet6Address;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;

import com.pelviza.xbee.models.TLV;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * CoAP Passthru RX Response (0x9E): the answer to a CoAP request of the host,
 * passed to the host.
 */
public class CoAPPassthruRxResponsePacket extends XBeeAPIPacket {

	// Variables.
	private final Inet6Address sourceAddress;
	private final int code;
	private final List<TLV> options;
	private final byte[] payload;

	/**
	 * Class constructor. Instantiates a new {@code CoAPPassthruRxResponsePacket}.
	 *
	 * @param sourceAddress Source IPv6 address.
	 * @param code Response code.
	 * @param options CoAP options.
	 * @param payload Data of the response.
	 */
	public CoAPPassthruRxResponsePacket(Inet6Address sourceAddress, int code, List<TLV> options,
			byte[] payload) {
		super(XBeeAPIType.COAP_PASSTHRU_RX_RESPONSE);
		this.sourceAddress = sourceAddress;
		this.code = code;
		this.options = options;
		this.payload = payload;
	}

	/**
	 * Reads a {@code CoAPPassthruRxResponsePacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static CoAPPassthruRxResponsePacket createPacket(ByteBuffer data) {
		return new CoAPPassthruRxResponsePacket(readIPv6Address(data), readByte(data), readOptions(data),
				readRest(data));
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
		return bytes(sourceAddress.getAddress(), code, optionsBytes(options).length, optionsBytes(options),
				payload);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("Source address", sourceAddress.getHostAddress(),
				"Response code", number(code, 1),
				"Options length", number(optionsBytes(options).length, 1),
				"Options", hex(optionsBytes(options)),
				"Payload data", hex(payload));
	}
}
