package com.pelviza.xbee.packet.zigbee;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Many-to-One Route Request Indicator (0xA3): a concentrator asked for
 * routes to it.
 */
public class ZigBeeManyToOneRouteRequestIndicatorPacket extends XBeeAPIPacket {

	// Variables.
	private final XBee64BitAddress sourceAddress64;
	private final XBee16BitAddress sourceAddress16;
	private final int reserved;

	/**
	 * Class constructor. Instantiates a new {@code ZigBeeManyToOneRouteRequestIndicatorPacket}.
	 *
	 * @param sourceAddress64 64-bit address of the concentrator.
	 * @param sourceAddress16 16-bit address of the concentrator.
	 * @param reserved Reserved (0).
	 */
	public ZigBeeManyToOneRouteRequestIndicatorPacket(XBee64BitAddress sourceAddress64,
			XBee16BitAddress sourceAddress16, int reserved) {
		super(XBeeAPIType.MANY_TO_ONE_ROUTE_REQUEST_INDICATOR);
		this.sourceAddress64 = sourceAddress64;
		this.sourceAddress16 = sourceAddress16;
		this.reserved = reserved;
	}

	/**
	 * Reads a {@code ZigBeeManyToOneRouteRequestIndicatorPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static ZigBeeManyToOneRouteRequestIndicatorPacket createPacket(ByteBuffer data) {
		return new ZigBeeManyToOneRouteRequestIndicatorPacket(new XBee64BitAddress(read(data, 8)),
				new XBee16BitAddress(read(data, 2)), readByte(data));
	}

	/**
	 * Returns the 64-bit address of the concentrator.
	 *
	 * @return The 64-bit address of the concentrator.
	 */
	public XBee64BitAddress get64bitSourceAddress() {
		return sourceAddress64;
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(sourceAddress64.getValue(), sourceAddress16.getValue(), reserved);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("64-bit source address", hex(sourceAddress64.getValue()),
				"16-bit source address", hex(sourceAddress16.getValue()),
				"Reserved", number(reserved, 1));
	}
}
