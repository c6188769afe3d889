package com.pelviza.xbee.packet.wifi;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * IO Data Sample RX Indicator Wi-Fi (0x8F): IO sample received from a remote
 * device.
 */
public class WiFiIODataSampleRxIndicatorPacket extends XBeeAPIPacket {

	// Variables.
	private final XBee64BitAddress sourceAddress64;
	private final int rssi;
	private final int receiveOptions;
	private final byte[] ioSample;

	/**
	 * Class constructor. Instantiates a new {@code WiFiIODataSampleRxIndicatorPacket}.
	 *
	 * @param sourceAddress64 64-bit source address.
	 * @param rssi Received signal strength (-dBm).
	 * @param receiveOptions Receive options bit field.
	 * @param ioSample IO sample data.
	 */
	public WiFiIODataSampleRxIndicatorPacket(XBee64BitAddress sourceAddress64, int rssi, int receiveOptions,
			byte[] ioSample) {
		super(XBeeAPIType.WIFI_IO_DATA_SAMPLE_RX_INDICATOR);
		this.sourceAddress64 = sourceAddress64;
		this.rssi = rssi;
		this.receiveOptions = receiveOptions;
		this.ioSample = ioSample;
	}

	/**
	 * Reads a {@code WiFiIODataSampleRxIndicatorPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static WiFiIODataSampleRxIndicatorPacket createPacket(ByteBuffer data) {
		return new WiFiIODataSampleRxIndicatorPacket(new XBee64BitAddress(read(data, 8)), readByte(data),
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

	@Override
	protected byte[] getAPIData() {
		return bytes(sourceAddress64.getValue(), rssi, receiveOptions, ioSample);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("64-bit source address", hex(sourceAddress64.getValue()),
				"RSSI", number(rssi, 1),
				"Receive options", number(receiveOptions, 1),
				"IO sample", hex(ioSample));
	}
}
