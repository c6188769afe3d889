package com.pelviza.xbee.packet.raw;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * TX Request 64-bit address (0x00): sends RF data to a remote device given
 * by its 64-bit address.
 */
public class TX64Packet extends XBeeAPIPacket {

	// Variables.
	private final XBee64BitAddress destAddress64;
	private final int transmitOptions;
	private final byte[] rfData;

	/**
	 * Class constructor. Instantiates a new {@code TX64Packet}.
	 *
	 * @param frameID Frame ID.
	 * @param destAddress64 64-bit destination address.
	 * @param transmitOptions Transmit options bit field.
	 * @param rfData Data to send.
	 */
	public TX64Packet(int frameID, XBee64BitAddress destAddress64, int transmitOptions, byte[] rfData) {
		super(XBeeAPIType.TX_64, frameID);
		this.destAddress64 = destAddress64;
		this.transmitOptions = transmitOptions;
		this.rfData = rfData;
	}

	/**
	 * Reads a {@code TX64Packet} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static TX64Packet createPacket(ByteBuffer data) {
		return new TX64Packet(readByte(data), new XBee64BitAddress(read(data, 8)), readByte(data), readRest(data));
	}

	/**
	 * Returns the 64-bit destination address.
	 *
	 * @return The 64-bit destination address.
	 */
	public XBee64BitAddress getDestinationAddress() {
		return destAddress64;
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(destAddress64.getValue(), transmitOptions, rfData);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("64-bit dest. address", hex(destAddress64.getValue()),
				"Options", number(transmitOptions, 1),
				"RF data", hex(rfData));
	}
}
