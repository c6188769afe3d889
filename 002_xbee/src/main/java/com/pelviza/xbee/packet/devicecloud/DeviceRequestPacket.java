package com.pelviza.xbee.packet.devicecloud;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Device Request (0xB9): a request of the remote manager to the device.
 */
public class DeviceRequestPacket extends XBeeAPIPacket {

	// Variables.
	private final int requestID;
	private final int transport;
	private final int flags;
	private final String target;
	private final byte[] payload;

	/**
	 * Class constructor. Instantiates a new {@code DeviceRequestPacket}.
	 *
	 * @param requestID Request ID.
	 * @param transport Transport (0).
	 * @param flags Flags.
	 * @param target Target of the request.
	 * @param payload Data of the request.
	 */
	public DeviceRequestPacket(int requestID, int transport, int flags, String target, byte[] payload) {
		super(XBeeAPIType.DEVICE_REQUEST);
		this.requestID = requestID;
		this.transport = transport;
		this.flags = flags;
		this.target = target;
		this.payload = payload;
	}

	/**
	 * Reads a {@code DeviceRequestPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static DeviceRequestPacket createPacket(ByteBuffer data) {
		return new DeviceRequestPacket(readByte(data), readByte(data), readByte(data),
				readString(data, readByte(data)), readRest(data));
	}

	/**
	 * Returns the target of the request.
	 *
	 * @return The target of the request.
	 */
	public String getRequestTarget() {
		return target;
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(requestID, transport, flags, target.length(), target, payload);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("Request ID", number(requestID, 1),
				"Transport", number(transport, 1),
				"Flags", number(flags, 1),
				"Target string length", number(target.length(), 1),
				"Target string", text(target),
				"Payload data", hex(payload));
	}
}
