package com.pelviza.xbee.packet.raw;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * RX Packet 16-bit address (0x81): RF data received from a device given by
 * its 16-bit address.
 */
public class RX16Packet extends XBeeAPIPacket {

	// Variables.
	private final XBee16BitAddress sourceAddress16;
	private final int rssi;
	private final int receiveOptions;
	private final byte[] receivedData;

	/**
	 * Class constructor. Instantiates a new {@code RX16Packet}.
	 *
	 * @param sourceAddress16 16-bit source address.
	 * @param rssi Received signal strength (-dBm).
	 * @param receiveOptions Receive options bit field.
	 * @param receivedData Received data.
	 */
	public RX16Packet(XBee16BitAddress sourceAddress16, int rssi, int receiveOptions, byte[] receivedData) {
		super(XBeeAPIType.RX_16);
		this.sourceAddress16 = sourceAddress16;
		this.rssi = rssi;
		this.receiveOptions = receiveOptions;
		this.receivedData = receivedData;
	}

	/**
	 * Reads a {@code RX16Packet} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static RX16Packet createPacket(ByteBuffer data) {
		return new RX16Packet(new XBee16BitAddress(read(data, 2)), readByte(data), readByte(data), readRest(data));
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(sourceAddress16.getValue(), rssi, receiveOptions, receivedData);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("16-bit source address", hex(sourceAddress16.getValue()),
				"RSSI", number(rssi, 1),
				"Options", number(receiveOptions, 1),
				"RF data", hex(receivedData));
	}
}
