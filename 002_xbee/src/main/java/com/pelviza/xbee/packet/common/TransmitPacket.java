package com.pelviza.xbee.packet.common;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Transmit Request (0x10): sends RF data to a remote device given by its
 * 64-bit and 16-bit addresses.
 */
public class TransmitPacket extends XBeeAPIPacket {

	// Variables.
	private final XBee64BitAddress destAddress64;
	private final XBee16BitAddress destAddress16;
	private final int broadcastRadius;
	private final int transmitOptions;
	private final byte[] rfData;

	/**
	 * Class constructor. Instantiates a new {@code TransmitPacket}.
	 *
	 * @param frameID Frame ID.
	 * @param destAddress64 64-bit destination address.
	 * @param destAddress16 16-bit destination address.
	 * @param broadcastRadius Maximum number of hops of a broadcast (0 = maximum).
	 * @param transmitOptions Transmit options bit field.
	 * @param rfData Data to send.
	 */
	public TransmitPacket(int frameID, XBee64BitAddress destAddress64, XBee16BitAddress destAddress16,
			int broadcastRadius, int transmitOptions, byte[] rfData) {
		super(XBeeAPIType.TRANSMIT_REQUEST, frameID);
		this.destAddress64 = destAddress64;
		this.destAddress16 = destAddress16;
		this.broadcastRadius = broadcastRadius;
		this.transmitOptions = transmitOptions;
		this.rfData = rfData;
	}

	/**
	 * Reads a {@code TransmitPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static TransmitPacket createPacket(ByteBuffer data) {
		return new TransmitPacket(readByte(data), new XBee64BitAddress(read(data, 8)),
				new XBee16BitAddress(read(data, 2)), readByte(data), readByte(data), readRest(data));
	}

	/**
	 * Returns the 64-bit destination address.
	 *
	 * @return The 64-bit destination address.
	 */
	public XBee64BitAddress get64bitDestinationAddress() {
		return destAddress64;
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(destAddress64.getValue(), destAddress16.getValue(), broadcastRadius, transmitOptions, rfData);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("64-bit dest. address", hex(destAddress64.getValue()),
				"16-bit dest. address", hex(destAddress16.getValue()),
				"Broadcast radius", number(broadcastRadius, 1),
				"Options", number(transmitOptions, 1),
				"RF data", hex(rfData));
	}
}
