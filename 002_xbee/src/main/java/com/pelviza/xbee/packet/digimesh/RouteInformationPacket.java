package com.pelviza.xbee.packet.digimesh;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;
import com.pelviza.xbee.utils.ByteUtils;

/**
 * Route Information Packet (0x8D): one hop of a trace route or NACK of a
 * mesh transmission.
 */
public class RouteInformationPacket extends XBeeAPIPacket {

	// Variables.
	private final int sourceEvent;
	private final int timestamp;
	private final int ackTimeoutCount;
	private final int txBlockedCount;
	private final int reserved;
	private final XBee64BitAddress destAddress;
	private final XBee64BitAddress sourceAddress;
	private final XBee64BitAddress responderAddress;
	private final XBee64BitAddress receiverAddress;

	/**
	 * Class constructor. Instantiates a new {@code RouteInformationPacket}.
	 *
	 * @param sourceEvent Event (0x11 NACK, 0x12 trace route).
	 * @param timestamp Timestamp of the event.
	 * @param ackTimeoutCount Number of MAC ACK timeouts.
	 * @param txBlockedCount Number of times the transmission was blocked.
	 * @param reserved Reserved (0).
	 * @param destAddress 64-bit address of the final destination.
	 * @param sourceAddress 64-bit address of the origin.
	 * @param responderAddress 64-bit address of the device that sends this hop.
	 * @param receiverAddress 64-bit address of the next device of the hop.
	 */
	public RouteInformationPacket(int sourceEvent, int timestamp, int ackTimeoutCount, int txBlockedCount,
			int reserved, XBee64BitAddress destAddress, XBee64BitAddress sourceAddress,
			XBee64BitAddress responderAddress, XBee64BitAddress receiverAddress) {
		super(XBeeAPIType.DIGIMESH_ROUTE_INFORMATION);
		this.sourceEvent = sourceEvent;
		this.timestamp = timestamp;
		this.ackTimeoutCount = ackTimeoutCount;
		this.txBlockedCount = txBlockedCount;
		this.reserved = reserved;
		this.destAddress = destAddress;
		this.sourceAddress = sourceAddress;
		this.responderAddress = responderAddress;
		this.receiverAddress = receiverAddress;
	}

	/**
	 * Reads a {@code RouteInformationPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static RouteInformationPacket createPacket(ByteBuffer data) {
		int sourceEvent = readByte(data);
		readByte(data);
		int timestamp = data.getInt();
		int ackTimeoutCount = readByte(data);
		int txBlockedCount = readByte(data);
		int reserved = readByte(data);
		XBee64BitAddress destAddress = new XBee64BitAddress(read(data, 8));
		XBee64BitAddress sourceAddress = new XBee64BitAddress(read(data, 8));
		XBee64BitAddress responderAddress = new XBee64BitAddress(read(data, 8));
		XBee64BitAddress receiverAddress = new XBee64BitAddress(read(data, 8));
		return new RouteInformationPacket(sourceEvent, timestamp, ackTimeoutCount, txBlockedCount, reserved,
				destAddress, sourceAddress, responderAddress, receiverAddress);
	}

	/**
	 * Returns the 64-bit address of the final destination.
	 *
	 * @return The 64-bit address of the final destination.
	 */
	public XBee64BitAddress getDestAddress() {
		return destAddress;
	}

	/**
	 * Returns the 64-bit address of the origin.
	 *
	 * @return The 64-bit address of the origin.
	 */
	public XBee64BitAddress getSourceAddress() {
		return sourceAddress;
	}

	/**
	 * Returns the 64-bit address of the device that sends this hop.
	 *
	 * @return The 64-bit address of the device that sends this hop.
	 */
	public XBee64BitAddress getResponderAddress() {
		return responderAddress;
	}

	/**
	 * Returns the 64-bit address of the next device of the hop.
	 *
	 * @return The 64-bit address of the next device of the hop.
	 */
	public XBee64BitAddress getReceiverAddress() {
		return receiverAddress;
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(sourceEvent, 39, ByteUtils.intToByteArray(timestamp), ackTimeoutCount, txBlockedCount,
				reserved, destAddress.getValue(), sourceAddress.getValue(), responderAddress.getValue(),
				receiverAddress.getValue());
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("Source event", number(sourceEvent, 1),
				"Length", number(39, 1),
				"Timestamp", number(timestamp, 4),
				"ACK timeout count", number(ackTimeoutCount, 1),
				"TX blocked count", number(txBlockedCount, 1),
				"Reserved", number(reserved, 1),
				"Destination address", hex(destAddress.getValue()),
				"Source address", hex(sourceAddress.getValue()),
				"Responder address", hex(responderAddress.getValue()),
				"Receiver address", hex(receiverAddress.getValue()));
	}
}
