package com.pelviza.xbee.packet.raw;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * RX Packet 64-bit address (0x80): RF data received from a device given by
 * its 64-bit address.
 */
public class RX64Packet extends XBeeAPIPacket {

	// Variables.
	private final XBee64BitAddress sourceAddress64;
	private final int rssi;
	private final int receiveOptions;
	private final byte[] receivedData;

	/**
	 * Class constructor. Instantiates a new {@code RX64Packet}.
	 *
	 * @param sourceAddress64 64-bit source address.
	 * @param rssi Received signal strength (-dBm).
	 * @param receiveOptions Receive options bit field.
	 * @param receivedData Received data.
	 */
	public RX64Packet(XBee64BitAddress sourceAddress64, int rssi, int receiveOptions, byte[] receivedData) {
		super(XBeeAPIType.RX_64);
		this.sourceAddress64 = sourceAddress64;
		this.rssi = rssi;
		this.receiveOptions = receiveOptions;
		this.receivedData = receivedData;
	}

	/**
	 * Reads a {@code RX64Packet} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static RX64Packet createPacket(ByteBuffer data) {
		return new RX64Packet(new XBee64BitAddress(read(data, 8)), readByte(data), readByte(data), readRest(data));
	}

	/**
	 * Returns the 64-bit source address.
	 *
	 * @return The 64-bit source address.
	 */
	public XBee64BitAddress getSourceAddress() {
		return sourceAddress64;
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(sourceAddress64.getValue(), rssi, receiveOptions, receivedData);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("64-bit source address", hex(sourceAddress64.getValue()),
				"RSSI", number(rssi, 1),
				"Options", number(receiveOptions, 1),
				"RF data", hex(receivedData));
	}
}
