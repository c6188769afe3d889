package com.pelviza.xbee.packet.common;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Explicit RX Indicator (0x91): RF data received with its endpoints, cluster
 * and profile.
 */
public class ExplicitRxIndicatorPacket extends XBeeAPIPacket {

	// Variables.
	private final XBee64BitAddress sourceAddress64;
	private final XBee16BitAddress sourceAddress16;
	private final int sourceEndpoint;
	private final int destEndpoint;
	private final byte[] clusterID;
	private final byte[] profileID;
	private final int receiveOptions;
	private final byte[] receivedData;

	/**
	 * Class constructor. Instantiates a new {@code ExplicitRxIndicatorPacket}.
	 *
	 * @param sourceAddress64 64-bit source address.
	 * @param sourceAddress16 16-bit source address.
	 * @param sourceEndpoint Source endpoint.
	 * @param destEndpoint Destination endpoint.
	 * @param clusterID Cluster ID (2 bytes).
	 * @param profileID Profile ID (2 bytes).
	 * @param receiveOptions Receive options bit field.
	 * @param receivedData Received data.
	 */
	public ExplicitRxIndicatorPacket(XBee64BitAddress sourceAddress64, XBee16BitAddress sourceAddress16,
			int sourceEndpoint, int destEndpoint, byte[] clusterID, byte[] profileID, int receiveOptions,
			byte[] receivedData) {
		super(XBeeAPIType.EXPLICIT_RX_INDICATOR);
		this.sourceAddress64 = sourceAddress64;
		this.sourceAddress16 = sourceAddress16;
		this.sourceEndpoint = sourceEndpoint;
		this.destEndpoint = destEndpoint;
		this.clusterID = clusterID;
		this.profileID = profileID;
		this.receiveOptions = receiveOptions;
		this.receivedData = receivedData;
	}

	/**
	 * Reads a {@code ExplicitRxIndicatorPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static ExplicitRxIndicatorPacket createPacket(ByteBuffer data) {
		return new ExplicitRxIndicatorPacket(new XBee64BitAddress(read(data, 8)),
				new XBee16BitAddress(read(data, 2)), readByte(data), readByte(data), read(data, 2), read(data, 2),
				readByte(data), readRest(data));
	}

	/**
	 * Returns the 64-bit source address.
	 *
	 * @return The 64-bit source address.
	 */
	public XBee64BitAddress get64bitSourceAddress() {
		return sourceAddress64;
	}

	/**
	 * Returns the source endpoint.
	 *
	 * @return The source endpoint.
	 */
	public int getSourceEndpoint() {
		return sourceEndpoint;
	}

	/**
	 * Returns the destination endpoint.
	 *
	 * @return The destination endpoint.
	 */
	public int getDestinationEndpoint() {
		return destEndpoint;
	}

	/**
	 * Returns the cluster ID.
	 *
	 * @return The cluster ID.
	 */
	public byte[] getClusterID() {
		return clusterID;
	}

	/**
	 * Returns the profile ID.
	 *
	 * @return The profile ID.
	 */
	public byte[] getProfileID() {
		return profileID;
	}

	/**
	 * Returns the received data.
	 *
	 * @return The received data.
	 */
	public byte[] getReceivedData() {
		return receivedData;
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(sourceAddress64.getValue(), sourceAddress16.getValue(), sourceEndpoint, destEndpoint,
				clusterID, profileID, receiveOptions, receivedData);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("64-bit source address", hex(sourceAddress64.getValue()),
				"16-bit source address", hex(sourceAddress16.getValue()),
				"Source endpoint", number(sourceEndpoint, 1),
				"Dest. endpoint", number(destEndpoint, 1),
				"Cluster ID", hex(clusterID),
				"Profile ID", hex(profileID),
				"Receive options", number(receiveOptions, 1),
				"RF data", hex(receivedData));
	}
}
