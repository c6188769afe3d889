package com.pelviza.xbee.packet.raw;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBeeTransmitStatus;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * TX Status (0x89): result of a TX request with the same frame ID.
 */
public class TXStatusPacket extends XBeeAPIPacket {

	// Variables.
	private final int status;

	/**
	 * Class constructor. Instantiates a new {@code TXStatusPacket}.
	 *
	 * @param frameID Frame ID.
	 * @param status Delivery status.
	 */
	public TXStatusPacket(int frameID, int status) {
		super(XBeeAPIType.TX_STATUS, frameID);
		this.status = status;
	}

	/**
	 * Reads a {@code TXStatusPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static TXStatusPacket createPacket(ByteBuffer data) {
		return new TXStatusPacket(readByte(data), readByte(data));
	}

	/**
	 * Returns the delivery status.
	 *
	 * @return The delivery status.
	 */
	public XBeeTransmitStatus getStatus() {
		return XBeeTransmitStatus.get(status);
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(status);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("Status", described(status, XBeeTransmitStatus.get(status).getDescription()));
	}
}
