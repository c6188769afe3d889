package com.pelviza.xbee.packet.zigbee;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Create Source Route (0x21): sets the route (16-bit hop addresses) to a
 * remote device.
 */
public class ZigBeeCreateSourceRoutePacket extends XBeeAPIPacket {

	// Variables.
	private final XBee64BitAddress destAddress64;
	private final XBee16BitAddress destAddress16;
	private final int routeOptions;
	private final byte[] addresses;

	/**
	 * Class constructor. Instantiates a new {@code ZigBeeCreateSourceRoutePacket}.
	 *
	 * @param frameID Frame ID.
	 * @param destAddress64 64-bit destination address.
	 * @param destAddress16 16-bit destination address.
	 * @param routeOptions Route command options.
	 * @param addresses 16-bit addresses of the hops, 2 bytes each.
	 */
	public ZigBeeCreateSourceRoutePacket(int frameID, XBee64BitAddress destAddress64,
			XBee16BitAddress destAddress16, int routeOptions, byte[] addresses) {
		super(XBeeAPIType.CREATE_SOURCE_ROUTE, frameID);
		this.destAddress64 = destAddress64;
		this.destAddress16 = destAddress16;
		this.routeOptions = routeOptions;
		this.addresses = addresses;
	}

	/**
	 * Reads a {@code ZigBeeCreateSourceRoutePacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static ZigBeeCreateSourceRoutePacket createPacket(ByteBuffer data) {
		return new ZigBeeCreateSourceRoutePacket(readByte(data), new XBee64BitAddress(read(data, 8)),
				new XBee16BitAddress(read(data, 2)), readByte(data), read(data, 2 * readByte(data)));
	}

	/**
	 * Returns the 64-bit destination address.
	 *
	 * @return The 64-bit destination address.
	 */
	public XBee64BitAddress get64BitDestinationAddress() {
		return destAddress64;
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(destAddress64.getValue(), destAddress16.getValue(), routeOptions, addresses.length / 2,
				addresses);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("64-bit dest. address", hex(destAddress64.getValue()),
				"16-bit dest. address", hex(destAddress16.getValue()),
				"Route command options", number(routeOptions, 1),
				"Number of addresses", number(addresses.length / 2, 1),
				"Addresses", hex(addresses));
	}
}
