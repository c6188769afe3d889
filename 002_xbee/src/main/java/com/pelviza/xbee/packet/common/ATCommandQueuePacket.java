package com.pelviza.xbee.packet.common;

import java.nio.ByteBuffer;

import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * AT Command Queue (0x09): reads or sets a setting of the local device
 * without applying it (applied by a later AT command such as AC).
 */
public class ATCommandQueuePacket extends ATCommandPacket {

	/**
	 * Class constructor. Instantiates a new {@code ATCommandQueuePacket}.
	 *
	 * @param frameID Frame ID.
	 * @param command AT command (2 characters).
	 * @param parameter Parameter value, empty to read.
	 */
	public ATCommandQueuePacket(int frameID, String command, byte[] parameter) {
		super(XBeeAPIType.AT_COMMAND_QUEUE, frameID, command, parameter);
	}

	/**
	 * Reads an {@code ATCommandQueuePacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static ATCommandQueuePacket createPacket(ByteBuffer data) {
		return new ATCommandQueuePacket(readByte(data), readString(data, 2), readRest(data));
	}
}
