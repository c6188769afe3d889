package com.pelviza.xbee.packet.devicecloud;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Send Data Request (0x28): uploads data to a file of the remote manager.
 */
public class SendDataRequestPacket extends XBeeAPIPacket {

	// Variables.
	private final String path;
	private final String contentType;
	private final int transport;
	private final int options;
	private final byte[] payload;

	/**
	 * Class constructor. Instantiates a new {@code SendDataRequestPacket}.
	 *
	 * @param frameID Frame ID.
	 * @param path Path of the file.
	 * @param contentType Content type of the file.
	 * @param transport Transport (0).
	 * @param options Options (how to write the file).
	 * @param payload Data of the file.
	 */
	public SendDataRequestPacket(int frameID, String path, String contentType, int transport, int options,
			byte[] payload) {
		super(XBeeAPIType.SEND_DATA_REQUEST, frameID);
		this.path = path;
		this.contentType = contentType;
		this.transport = transport;
		this.options = options;
		this.payload = payload;
	}

	/**
	 * Reads a {@code SendDataRequestPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static SendDataRequestPacket createPacket(ByteBuffer data) {
		return new SendDataRequestPacket(readByte(data), readString(data, readByte(data)),
				readString(data, readByte(data)), readByte(data), readByte(data), readRest(data));
	}

	/**
	 * Returns the path of the file.
	 *
	 * @return The path of the file.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Returns the content type of the file.
	 *
	 * @return The content type of the file.
	 */
	public String getContentType() {
		return contentType;
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(path.length(), path, contentType.length(), contentType, transport, options, payload);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("Path length", number(path.length(), 1),
				"Path", text(path),
				"Content type length", number(contentType.length(), 1),
				"Content type", text(contentType),
				"Transport", number(transport, 1),
				"Options", number(options, 1),
				"Payload data", hex(payload));
	}
}
