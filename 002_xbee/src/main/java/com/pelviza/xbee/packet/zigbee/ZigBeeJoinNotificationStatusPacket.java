package com.pelviza.xbee.packet.zigbee;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Join Notification Status (0xA5): a device joined the network.
 */
public class ZigBeeJoinNotificationStatusPacket extends XBeeAPIPacket {

	// Variables.
	private final XBee16BitAddress parentAddress16;
	private final XBee16BitAddress address16;
	private final XBee64BitAddress address64;
	private final int status;

	/**
	 * Class constructor. Instantiates a new {@code ZigBeeJoinNotificationStatusPacket}.
	 *
	 * @param parentAddress16 16-bit address of its parent.
	 * @param address16 16-bit address of the device.
	 * @param address64 64-bit address of the device.
	 * @param status Join status.
	 */
	public ZigBeeJoinNotificationStatusPacket(XBee16BitAddress parentAddress16, XBee16BitAddress address16,
			XBee64BitAddress address64, int status) {
		super(XBeeAPIType.ZIGBEE_JOIN_NOTIFICATION_STATUS);
		this.parentAddress16 = parentAddress16;
		this.address16 = address16;
		this.address64 = address64;
		this.status = status;
	}

	/**
	 * Reads a {@code ZigBeeJoinNotificationStatusPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static ZigBeeJoinNotificationStatusPacket createPacket(ByteBuffer data) {
		return new ZigBeeJoinNotificationStatusPacket(new XBee16BitAddress(read(data, 2)),
				new XBee16BitAddress(read(data, 2)), new XBee64BitAddress(read(data, 8)), readByte(data));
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
		return bytes(parentAddress16.getValue(), address16.getValue(), address64.getValue(), status);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("16-bit parent address", hex(parentAddress16.getValue()),
				"16-bit address", hex(address16.getValue()),
				"64-bit address", hex(address64.getValue()),
				"Status", number(status, 1));
	}
}
