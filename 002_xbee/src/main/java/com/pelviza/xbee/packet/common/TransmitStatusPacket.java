package com.pelviza.xbee.packet.common;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBeeTransmitStatus;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Transmit Status (0x8B): result of a transmit request with the same frame ID.
 */
public class TransmitStatusPacket extends XBeeAPIPacket {

	// Variables.
	private final XBee16BitAddress destAddress16;
	private final int transmitRetryCount;
	private final int deliveryStatus;
	private final int discoveryStatus;

	/**
	 * Class constructor. Instantiates a new {@code TransmitStatusPacket}.
	 *
	 * @param frameID Frame ID.
	 * @param destAddress16 16-bit address the data was delivered to.
	 * @param transmitRetryCount Number of retries.
	 * @param deliveryStatus Delivery status.
	 * @param discoveryStatus Route discovery status.
	 */
	public TransmitStatusPacket(int frameID, XBee16BitAddress destAddress16, int transmitRetryCount,
			int deliveryStatus, int discoveryStatus) {
		super(XBeeAPIType.TRANSMIT_STATUS, frameID);
		this.destAddress16 = destAddress16;
		this.transmitRetryCount = transmitRetryCount;
		this.deliveryStatus = deliveryStatus;
		this.discoveryStatus = discoveryStatus;
	}

	/**
	 * Reads a {@code TransmitStatusPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static TransmitStatusPacket createPacket(ByteBuffer data) {
		return new TransmitStatusPacket(readByte(data), new XBee16BitAddress(read(data, 2)), readByte(data),
				readByte(data), readByte(data));
	}

	/**
	 * Returns the delivery status.
	 *
	 * @return The delivery status.
	 */
	public XBeeTransmitStatus getDeliveryStatus() {
		return XBeeTransmitStatus.get(deliveryStatus);
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(destAddress16.getValue(), transmitRetryCount, deliveryStatus, discoveryStatus);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("16-bit dest. address", hex(destAddress16.getValue()),
				"Tx. retry count", number(transmitRetryCount, 1),
				"Delivery status", described(deliveryStatus, XBeeTransmitStatus.get(deliveryStatus).getDescription()),
				"Discovery status", number(discoveryStatus, 1));
	}
}
