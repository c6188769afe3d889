package com.pelviza.xbee.packet.common;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Explicit Addressing Command Frame (0x11): sends RF data to an endpoint,
 * cluster and profile of a remote device.
 */
public class ExplicitAddressingPacket extends XBeeAPIPacket {

	// Variables.
	private final XBee64BitAddress destAddress64;
	private final XBee16BitAddress destAddress16;
	private final int sourceEndpoint;
	private final int destEndpoint;
	private final byte[] clusterID;
	private final byte[] profileID;
	private final int broadcastRadius;
	private final int transmitOptions;
	private final byte[] rfData;

	/**
	 * Class constructor. Instantiates a new {@code ExplicitAddressingPacket}.
	 *
	 * @param frameID Frame ID.
	 * @param destAddress64 64-bit destination address.
	 * @param destAddress16 16-bit destination address.
	 * @param sourceEndpoint Source endpoint.
	 * @param destEndpoint Destination endpoint.
	 * @param clusterID Cluster ID (2 bytes).
	 * @param profileID Profile ID (2 bytes).
	 * @param broadcastRadius Maximum number of hops of a broadcast (0 = maximum).
	 * @param transmitOptions Transmit options bit field.
	 * @param rfData Data to send.
	 */
	public ExplicitAddressingPacket(int frameID, XBee64BitAddress destAddress64, XBee16BitAddress destAddress16,
			int sourceEndpoint, int destEndpoint, byte[] clusterID, byte[] profileID, int broadcastRadius,
			int transmitOptions, byte[] rfData) {
		super(XBeeAPIType.EXPLICIT_ADDRESSING_COMMAND_FRAME, frameID);
		this.destAddress64 = destAddress64;
		this.destAddress16 = destAddress16;
		this.sourceEndpoint = sourceEndpoint;
		this.destEndpoint = destEndpoint;
		this.clusterID = clusterID;
		this.profileID = profileID;
		this.broadcastRadius = broadcastRadius;
		this.transmitOptions = transmitOptions;
		this.rfData = rfData;
	}

	/**
	 * Reads a {@code ExplicitAddressingPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static ExplicitAddressingPacket createPacket(ByteBuffer data) {
		return new ExplicitAddressingPacket(readByte(data), new XBee64BitAddress(read(data, 8)),
				new XBee16BitAddress(read(data, 2)), readByte(data), readByte(data), read(data, 2), read(data, 2),
				readByte(data), readByte(data), readRest(data));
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
		return bytes(destAddress64.getValue(), destAddress16.getValue(), sourceEndpoint, destEndpoint, clusterID,
				profileID, broadcastRadius, transmitOptions, rfData);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("64-bit dest. address", hex(destAddress64.getValue()),
				"16-bit dest. address", hex(destAddress16.getValue()),
				"Source endpoint", number(sourceEndpoint, 1),
				"Dest. endpoint", number(destEndpoint, 1),
				"Cluster ID", hex(clusterID),
				"Profile ID", hex(profileID),
				"Broadcast radius", number(broadcastRadius, 1),
				"Transmit options", number(transmitOptions, 1),
				"RF data", hex(rfData));
	}
}
