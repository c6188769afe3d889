package com.pelviza.xbee.packet.zigbee;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Route Record Indicator (0xA1): the route (16-bit hop addresses) a received
 * frame took.
 */
public class ZigBeeRouteRecordIndicatorPacket extends XBeeAPIPacket {

	// Variables.
	private final XBee64BitAddress sourceAddress64;
	private final XBee16BitAddress sourceAddress16;
	private final int receiveOptions;
	private final byte[] addresses;

	/**
	 * Class constructor. Instantiates a new {@code ZigBeeRouteRecordIndicatorPacket}.
	 *
	 * @param sourceAddress64 64-bit source address.
	 * @param sourceAddress16 16-bit source address.
	 * @param receiveOptions Receive options bit field.
	 * @param addresses 16-bit addresses of the hops, 2 bytes each.
	 */
	public ZigBeeRouteRecordIndicatorPacket(XBee64BitAddress sourceAddress64, XBee16BitAddress sourceAddress16,
			int receiveOptions, byte[] addresses) {
		super(XBeeAPIType.ROUTE_RECORD_INDICATOR);
		this.sourceAddress64 = sourceAddress64;
		this.sourceAddress16 = sourceAddress16;
		this.receiveOptions = receiveOptions;
		this.addresses = addresses;
	}

	/**
	 * Reads a {@code ZigBeeRouteRecordIndicatorPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static ZigBeeRouteRecordIndicatorPacket createPacket(ByteBuffer data) {
		return new ZigBeeRouteRecordIndicatorPacket(new XBee64BitAddress(read(data, 8)),
				new XBee16BitAddress(read(data, 2)), readByte(data), read(data, 2 * readByte(data)));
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
		return bytes(sourceAddress64.getValue(), sourceAddress16.getValue(), receiveOptions, addresses.length / 2,
				addresses);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("64-bit source address", hex(sourceAddress64.getValue()),
				"16-bit source address", hex(sourceAddress16.getValue()),
				"Receive options", number(receiveOptions, 1),
				"Number of addresses", number(addresses.length / 2, 1),
				"Addresses", hex(addresses));
	}
}
