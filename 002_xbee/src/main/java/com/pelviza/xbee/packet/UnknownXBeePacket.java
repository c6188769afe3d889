package com.pelviza.xbee.packet;

import java.util.LinkedHashMap;

/**
 * A valid API frame whose type has no field layout known here: its fields
 * are kept as raw data.
 */
public class UnknownXBeePacket extends XBeeAPIPacket {

	// Variables.
	private final byte[] data;

	/**
	 * Class constructor. Instantiates a new {@code UnknownXBeePacket}.
	 *
	 * @param apiIDValue Frame type value.
	 * @param data Bytes after the frame type.
	 */
	public UnknownXBeePacket(int apiIDValue, byte[] data) {
		super(apiIDValue);
		this.data = data;
	}

	@Override
	protected byte[] getAPIData() {
		return data;
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("Payload data", hex(data));
	}
}
