package com.pelviza.xbee.packet.cellular;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.CellularFWUpdateStatus;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Cellular Firmware Update Response (0xAB): result of a firmware block sent
 * to the cellular modem.
 */
public class CellularFWUpdateResponsePacket extends XBeeAPIPacket {

	// Variables.
	private final int packetID;
	private final int status;

	/**
	 * Class constructor. Instantiates a new {@code CellularFWUpdateResponsePacket}.
	 *
	 * @param packetID Index of the block.
	 * @param status Status.
	 */
	public CellularFWUpdateResponsePacket(int packetID, int status) {
		super(XBeeAPIType.CELLULAR_FW_UPDATE_RESPONSE);
		this.packetID = packetID;
		this.status = status;
	}

	/**
	 * Reads a {@code CellularFWUpdateResponsePacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static CellularFWUpdateResponsePacket createPacket(ByteBuffer data) {
		return new CellularFWUpdateResponsePacket(readByte(data), readByte(data));
	}

	/**
	 * Returns the index of the block.
	 *
	 * @return The index of the block.
	 */
	public int getPacketID() {
		return packetID;
	}

	/**
	 * Returns the status.
	 *
	 * @return The status.
	 */
	public CellularFWUpdateStatus getStatus() {
		return CellularFWUpdateStatus.get(status);
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(packetID, status);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("Packet ID", number(packetID, 1),
				"Status", described(status, CellularFWUpdateStatus.get(status).getDescription()));
	}
}
