package com.pelviza.xbee.packet.dual;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Meta Frame RX (0xAF): an API frame received from one of the networks of a
 * dual network device.
 */
public class MetaFrameRxPacket extends XBeeAPIPacket {

	// Variables.
	private final int networkIndex;
	private final XBeeAPIPacket embeddedFrame;

	/**
	 * Class constructor. Instantiates a new {@code MetaFrameRxPacket}.
	 *
	 * @param networkIndex Index of the network (0 first).
	 * @param embeddedFrame Embedded API frame.
	 */
	public MetaFrameRxPacket(int networkIndex, XBeeAPIPacket embeddedFrame) {
		super(XBeeAPIType.META_FRAME_RX);
		this.networkIndex = networkIndex;
		this.embeddedFrame = embeddedFrame;
	}

	/**
	 * Reads a {@code MetaFrameRxPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static MetaFrameRxPacket createPacket(ByteBuffer data) {
		return new MetaFrameRxPacket(readByte(data), (XBeeAPIPacket) generateAPIPacket(readRest(data), null));
	}

	/**
	 * Returns the index of the network (0 first).
	 *
	 * @return The index of the network (0 first).
	 */
	public int getNetworkIndex() {
		return networkIndex;
	}

	/**
	 * Returns the embedded API frame.
	 *
	 * @return The embedded API frame.
	 */
	public XBeeAPIPacket getEmbeddedFrame() {
		return embeddedFrame;
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(networkIndex, embeddedFrame.getPacketData());
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("Network index", number(networkIndex, 1),
				"Embedded frame", hex(embeddedFrame.getPacketData()));
	}
}
