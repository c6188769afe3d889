package com.pelviza.xbee.packet.zigbee;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * XBee Sensor Read Indicator (0x94): sensor values received from a remote
 * device.
 */
public class ZigBeeSensorReadIndicatorPacket extends XBeeAPIPacket {

	// Variables.
	private final XBee64BitAddress sourceAddress64;
	private final XBee16BitAddress sourceAddress16;
	private final int receiveOptions;
	private final int sensors;
	private final byte[] adValues;
	private final int temperature;

	/**
	 * Class constructor. Instantiates a new {@code ZigBeeSensorReadIndicatorPacket}.
	 *
	 * @param sourceAddress64 64-bit source address.
	 * @param sourceAddress16 16-bit source address.
	 * @param receiveOptions Receive options bit field.
	 * @param sensors 1-Wire sensors bit field.
	 * @param adValues Four 2-byte A/D values.
	 * @param temperature Temperature reading.
	 */
	public ZigBeeSensorReadIndicatorPacket(XBee64BitAddress sourceAddress64, XBee16BitAddress sourceAddress16,
			int receiveOptions, int sensors, byte[] adValues, int temperature) {
		super(XBeeAPIType.XBEE_SENSOR_READ_INDICATOR);
		this.sourceAddress64 = sourceAddress64;
		this.sourceAddress16 = sourceAddress16;
		this.receiveOptions = receiveOptions;
		this.sensors = sensors;
		this.adValues = adValues;
		this.temperature = temperature;
	}

	/**
	 * Reads a {@code ZigBeeSensorReadIndicatorPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static ZigBeeSensorReadIndicatorPacket createPacket(ByteBuffer data) {
		return new ZigBeeSensorReadIndicatorPacket(new XBee64BitAddress(read(data, 8)),
				new XBee16BitAddress(read(data, 2)), readByte(data), readByte(data), read(data, 8), readShort(data));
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
		return bytes(sourceAddress64.getValue(), sourceAddress16.getValue(), receiveOptions, sensors, adValues,
				twoBytes(temperature));
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("64-bit source address", hex(sourceAddress64.getValue()),
				"16-bit source address", hex(sourceAddress16.getValue()),
				"Receive options", number(receiveOptions, 1),
				"1-Wire sensors", number(sensors, 1),
				"A/D values", hex(adValues),
				"Temperature", number(temperature, 2));
	}
}
