package com.pelviza.xbee.packet.zigbee;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Device Authenticated Indicator (0xA2): a device joined and was
 * authenticated.
 */
public class ZigBeeDeviceAuthenticatedIndictorPacket extends XBeeAPIPacket {

	// Variables.
	private final XBee64BitAddress address64;
	private final XBee16BitAddress address16;

	/**
	 * Class constructor. Instantiates a new {@code ZigBeeDeviceAuthenticatedIndictorPacket}.
	 *
	 * @param address64 64-bit address of the device.
	 * @param address16 16-bit address of the device.
	 */
	public ZigBeeDeviceAuthenticatedIndictorPacket(XBee64BitAddress address64, XBee16BitAddress address16) {
		super(XBeeAPIType.ZIGBEE_DEVICE_AUTHENTICATED_INDICATOR);
		this.address64 = address64;
		this.address16 = address16;
	}

	/**
	 * Reads a {@code ZigBeeDeviceAuthenticatedIndictorPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static ZigBeeDeviceAuthenticatedIndictorPacket createPacket(ByteBuffer data) {
		return new ZigBeeDeviceAuthenticatedIndictorPacket(new XBee64BitAddress(read(data, 8)),
				new XBee16BitAddress(read(data, 2)));
	}

	/**
	 * Returns the 64-bit address of the device.
	 *
	 * @return The 64-bit address of the device.
	 */
	public XBee64BitAddress get64bitAddress() {
		return address64;
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(address64.getValue(), address16.getValue());
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("64-bit source address", hex(address64.getValue()),
				"16-bit source address", hex(address16.getValue()));
	}
}
