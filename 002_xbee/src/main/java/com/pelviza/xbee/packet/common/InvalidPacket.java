package com.pelviza.xbee.packet.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Bytes that do not form a valid API frame (bad delimiter, length or
 * checksum). They are kept as they were read, to be shown and recorded; their
 * type is {@code XBeeAPIType.INVALID}.
 */
public class InvalidPacket extends XBeeAPIPacket {

	// Variables.
	private final byte[] data;

	/**
	 * Class constructor. Instantiates a new {@code InvalidPacket}.
	 *
	 * @param data Bytes read.
	 */
	public InvalidPacket(ArrayList<Byte> data) {
		super(XBeeAPIType.INVALID);
		this.data = new byte[data.size()];
		for (int i = 0; i < this.data.length; i++)
			this.data[i] = data.get(i);
	}

	/**
	 * Returns the bytes read.
	 *
	 * @return The bytes read.
	 */
	@Override
	public byte[] getPacketData() {
		return data.clone();
	}

	/**
	 * Returns the bytes read, as they were.
	 *
	 * @return The bytes read.
	 */
	@Override
	public byte[] generateByteArray() {
		return data.clone();
	}

	/**
	 * Returns the bytes read, as they were.
	 *
	 * @return The bytes read.
	 */
	@Override
	public byte[] generateByteArrayEscaped() {
		return data.clone();
	}

	/**
	 * Returns the bytes read as the only parameter.
	 *
	 * @return The ordered parameters.
	 */
	@Override
	public LinkedHashMap<String, String> getParameters() {
		return getAPIDataParameters();
	}

	@Override
	protected byte[] getAPIData() {
		return data.clone();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("Payload data", hex(data));
	}
}
