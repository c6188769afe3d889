package com.pelviza.xbee.packet.raw;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * TX Request 16-bit address (0x01): sends RF data to a remote device given
 * by its 16-bit address.
 */
public class TX16Packet extends XBeeAPIPacket {

	// Variables.
	private final XBee16BitAddress destAddress16;
	private final int transmitOptions;
	private final byte[] rfData;

	/**
	 * Class constructor. Instantiates a new {@code TX16Packet}.
	 *
	 * @param frameID Frame ID.
	 * @param destAddress16 16-bit destination address.
	 * @param transmitOptions Transmit options bit field.
	 * @param rfData Data to send.
	 */
	public TX16Packet(int frameID, XBee16BitAddress destAddress16, int transmitOptions, byte[] rfData) {
		super(XBeeAPIType.TX_16, frameID);
		this.destAddress16 = destAddress16;
		this.transmitOptions = transmitOptions;
		this.rfData = rfData;
	}

	/**
	 * Reads a {@code TX16Packet} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static TX16Packet createPacket(ByteBuffer data) {
		return new TX16Packet(readByte(data), new XBee16BitAddress(read(data, 2)), readByte(data), readRest(data));
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(destAddress16.getValue(), transmitOptions, rfData);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("16-bit dest. address", hex(destAddress16.getValue()),
				"Options", number(transmitOptions, 1),
				"RF data", hex(rfData));
	}
}
