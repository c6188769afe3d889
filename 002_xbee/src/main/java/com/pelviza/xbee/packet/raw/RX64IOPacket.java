package com.pelviza.xbee.packet.raw;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * IO Data Sample RX 64-bit address (0x82): IO sample received from a device
 * given by its 64-bit address.
 */
public class RX64IOPacket extends XBeeAPIPacket {

	// Variables.
	private final XBee64BitAddress sourceAddress64;
	private final int rssi;
	private final int receiveOptions;
	private final byte[] ioSample;

	/**
	 * Class constructor. Instantiates a new {@code RX64IOPacket}.
	 *
	 * @param sourceAddress64 64-bit source address.
	 * @param rssi Received signal strength (-dBm).
	 * @param receiveOptions Receive options bit field.
	 * @param ioSample IO sample data.
	 */
	public RX64IOPacket(XBee64BitAddress sourceAddress64, int rssi, int receiveOptions, byte[] ioSample) {
		super(XBeeAPIType.RX_IO_64);
		this.sourceAddress64 = sourceAddress64;
		this.rssi = rssi;
		this.receiveOptions = receiveOptions;
		this.ioSample = ioSample;
	}

	/**
	 * Reads a {@code RX64IOPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static RX64IOPacket createPacket(ByteBuffer data) {
		return new RX64IOPacket(new XBee64BitAddress(read(data, 8)), readByte(data), readByte(data),
				readRest(data));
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
		return bytes(sourceAddress64.getValue(), rssi, receiveOptions, ioSample);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("64-bit source address", hex(sourceAddress64.getValue()),
				"RSSI", number(rssi, 1),
				"Options", number(receiveOptions, 1),
				"IO sample", hex(ioSample));
	}
}
