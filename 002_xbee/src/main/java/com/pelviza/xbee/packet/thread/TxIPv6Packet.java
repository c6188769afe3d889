package com.pelviza.xbee.packet.thread;

import java.net.Inet6Address;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.NetworkProtocol;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * TX Request IPv6 (0x1A): sends data to an IPv6 address and port.
 */
public class TxIPv6Packet extends XBeeAPIPacket {

	// Variables.
	private final Inet6Address destAddress;
	private final int destPort;
	private final int sourcePort;
	private final NetworkProtocol protocol;
	private final byte[] rfData;

	/**
	 * Class constructor. Instantiates a new {@code TxIPv6Packet}.
	 *
	 * @param frameID Frame ID.
	 * @param destAddress Destination IPv6 address.
	 * @param destPort Destination port.
	 * @param sourcePort Source port.
	 * @param protocol Transport protocol.
	 * @param rfData Data to send.
	 */
	public TxIPv6Packet(int frameID, Inet6Address destAddress, int destPort, int sourcePort,
			NetworkProtocol protocol, byte[] rfData) {
		super(XBeeAPIType.TX_IPV6, frameID);
		this.destAddress = destAddress;
		this.destPort = destPort;
		this.sourcePort = sourcePort;
		this.protocol = protocol;
		this.rfData = rfData;
	}

	/**
	 * Reads a {@code TxIPv6Packet} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static TxIPv6Packet createPacket(ByteBuffer data) {
		return new TxIPv6Packet(readByte(data), readIPv6Address(data), readShort(data), readShort(data),
				known(NetworkProtocol.get(readByte(data)), "protocol"), readRest(data));
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(destAddress.getAddress(), twoBytes(destPort), twoBytes(sourcePort), protocol.getID(), rfData);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("Destination address", destAddress.getHostAddress(),
				"Destination port", number(destPort, 2),
				"Source port", number(sourcePort, 2),
				"Protocol", described(protocol.getID(), protocol.getDescription()),
				"RF data", hex(rfData));
	}
}
