package com.pelviza.xbee.packet.common;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Node Identification Indicator (0x95): a remote device identified itself
 * (commissioning button or node discovery).
 */
public class NodeIdentificationIndicatorPacket extends XBeeAPIPacket {

	// Variables.
	private final XBee64BitAddress sourceAddress64;
	private final XBee16BitAddress sourceAddress16;
	private final int receiveOptions;
	private final XBee16BitAddress remoteAddress16;
	private final XBee64BitAddress remoteAddress64;
	private final String nodeIdentifier;
	private final XBee16BitAddress parentAddress16;
	private final int deviceType;
	private final int sourceEvent;
	private final byte[] profileID;
	private final byte[] manufacturerID;

	/**
	 * Class constructor. Instantiates a new {@code NodeIdentificationIndicatorPacket}.
	 *
	 * @param sourceAddress64 64-bit address of the sender.
	 * @param sourceAddress16 16-bit address of the sender.
	 * @param receiveOptions Receive options bit field.
	 * @param remoteAddress16 16-bit address of the identified device.
	 * @param remoteAddress64 64-bit address of the identified device.
	 * @param nodeIdentifier Node identifier of the identified device.
	 * @param parentAddress16 16-bit address of its parent.
	 * @param deviceType Device type (0 coordinator, 1 router, 2 end device).
	 * @param sourceEvent Event that sent the frame.
	 * @param profileID Profile ID (2 bytes).
	 * @param manufacturerID Manufacturer ID (2 bytes).
	 */
	public NodeIdentificationIndicatorPacket(XBee64BitAddress sourceAddress64, XBee16BitAddress sourceAddress16,
			int receiveOptions, XBee16BitAddress remoteAddress16, XBee64BitAddress remoteAddress64,
			String nodeIdentifier, XBee16BitAddress parentAddress16, int deviceType, int sourceEvent,
			byte[] profileID, byte[] manufacturerID) {
		super(XBeeAPIType.NODE_IDENTIFICATION_INDICATOR);
		this.sourceAddress64 = sourceAddress64;
		this.sourceAddress16 = sourceAddress16;
		this.receiveOptions = receiveOptions;
		this.remoteAddress16 = remoteAddress16;
		this.remoteAddress64 = remoteAddress64;
		this.nodeIdentifier = nodeIdentifier;
		this.parentAddress16 = parentAddress16;
		this.deviceType = deviceType;
		this.sourceEvent = sourceEvent;
		this.profileID = profileID;
		this.manufacturerID = manufacturerID;
	}

	/**
	 * Reads a {@code NodeIdentificationIndicatorPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static NodeIdentificationIndicatorPacket createPacket(ByteBuffer data) {
		return new NodeIdentificationIndicatorPacket(new XBee64BitAddress(read(data, 8)),
				new XBee16BitAddress(read(data, 2)), readByte(data), new XBee16BitAddress(read(data, 2)),
				new XBee64BitAddress(read(data, 8)), readNodeIdentifier(data), new XBee16BitAddress(read(data, 2)),
				readByte(data), readByte(data), read(data, 2), read(data, 2));
	}

	/**
	 * Returns the 64-bit address of the sender.
	 *
	 * @return The 64-bit address of the sender.
	 */
	public XBee64BitAddress getSource64bitAddress() {
		return sourceAddress64;
	}

	/**
	 * Returns the 64-bit address of the identified device.
	 *
	 * @return The 64-bit address of the identified device.
	 */
	public XBee64BitAddress getDes64bitAddress() {
		return remoteAddress64;
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(sourceAddress64.getValue(), sourceAddress16.getValue(), receiveOptions,
				remoteAddress16.getValue(), remoteAddress64.getValue(), nodeIdentifier, 0, parentAddress16.getValue(),
				deviceType, sourceEvent, profileID, manufacturerID);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("64-bit source address", hex(sourceAddress64.getValue()),
				"16-bit source address", hex(sourceAddress16.getValue()),
				"Receive options", number(receiveOptions, 1),
				"16-bit remote address", hex(remoteAddress16.getValue()),
				"64-bit remote address", hex(remoteAddress64.getValue()),
				"NI string", text(nodeIdentifier),
				"16-bit parent address", hex(parentAddress16.getValue()),
				"Device type", number(deviceType, 1),
				"Source event", number(sourceEvent, 1),
				"Profile ID", hex(profileID),
				"Manufacturer ID", hex(manufacturerID));
	}

	/**
	 * Reads a text ended by a 0x00 byte (the end byte is consumed).
	 *
	 * @param data Fields being read.
	 *
	 * @return The text.
	 */
	private static String readNodeIdentifier(ByteBuffer data) {
		StringBuilder text = new StringBuilder();
		for (int b = readByte(data); b != 0; b = readByte(data))
			text.append((char) b);
		return text.toString();
	}
}
