package com.pelviza.xbee.packet.common;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Receive Packet (0x90): RF data received from a remote device.
 */
public class ReceivePacket extends XBeeAPIPacket {

	// Variables.
	private final XBee64BitAddress sourceAddress64;
	private final XBee16BitAddress sourceAddress16;
	private final int receiveOptions;
	private final byte[] receivedData;

	/**
	 * Class constructor. Instantiates a new {@code ReceivePacket}.
	 *
	 * @param sourceAddress64 64-bit source address.
	 * @param sourceAddress16 16-bit source address.
	 * @param receiveOptions Receive options bit field.
	 * @param receivedData Received data.
	 */
	public ReceivePacket(XBee64BitAddress sourceAddress64, XBee16BitAddress sourceAddress16, int receiveOptions,
			byte[] receivedData) {
		super(XBeeAPIType.RECEIVE_PACKET);
		this.sourceAddress64 = sourceAddress64;
		this.sourceAddress16 = sourceAddress16;
		this.receiveOptions = receiveOptions;
		this.receivedData = receivedData;
	}

	/**
	 * Reads a {@code ReceivePacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static ReceivePacket createPacket(ByteBuffer data) {
		return new ReceivePacket(new XBee64BitAddress(read(data, 8)), new XBee16BitAddress(read(data, 2)),
				readByte(data), readRest(data));
	}

	/**
	 * Returns the 64-bit source address.
	 *
	 * @return The 64-bit source address.
	 */
	public XBee64BitAddress get64bitAddress() {
		return sourceAddress64;
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(sourceAddress64.getValue(), sourceAddress16.getValue(), receiveOptions, receivedData);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("64-bit source address", hex(sourceAddress64.getValue()),
				"16-bit source address", hex(sourceAddress16.getValue()),
				"Receive options", number(receiveOptions, 1),
				"RF data", hex(receivedData));
	}
}
