package com.pelviza.xbee.packet.zigbee;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Register Joining Device (0x24): registers the link key a device may join
 * with.
 */
public class ZigBeeRegisterJoiningDevicePacket extends XBeeAPIPacket {

	// Variables.
	private final XBee64BitAddress address64;
	private final XBee16BitAddress address16;
	private final int options;
	private final byte[] key;

	/**
	 * Class constructor. Instantiates a new {@code ZigBeeRegisterJoiningDevicePacket}.
	 *
	 * @param frameID Frame ID.
	 * @param address64 64-bit address of the device.
	 * @param address16 16-bit address (FFFE).
	 * @param options Options.
	 * @param key Link key or install code.
	 */
	public ZigBeeRegisterJoiningDevicePacket(int frameID, XBee64BitAddress address64,
			XBee16BitAddress address16, int options, byte[] key) {
		super(XBeeAPIType.ZIGBEE_REGISTER_JOINING_DEVICE, frameID);
		this.address64 = address64;
		this.address16 = address16;
		this.options = options;
		this.key = key;
	}

	/**
	 * Reads a {@code ZigBeeRegisterJoiningDevicePacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static ZigBeeRegisterJoiningDevicePacket createPacket(ByteBuffer data) {
		return new ZigBeeRegisterJoiningDevicePacket(readByte(data), new XBee64BitAddress(read(data, 8)),
				new XBee16BitAddress(read(data, 2)), readByte(data), readRest(data));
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
		return bytes(address64.getValue(), address16.getValue(), options, key);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("64-bit registrant address", hex(address64.getValue()),
				"16-bit registrant address", hex(address16.getValue()),
				"Options", number(options, 1),
				"Key", hex(key));
	}
}
