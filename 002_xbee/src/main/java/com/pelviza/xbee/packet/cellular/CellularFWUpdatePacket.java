package com.pelviza.xbee.packet.cellular;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Cellular Firmware Update (0x2B): one block of a firmware file for the
 * cellular modem.
 */
public class CellularFWUpdatePacket extends XBeeAPIPacket {

	// Variables.
	private final int packetID;
	private final int blockType;
	private final byte[] block;

	/**
	 * Class constructor. Instantiates a new {@code CellularFWUpdatePacket}.
	 *
	 * @param packetID Index of the block.
	 * @param frameID Frame ID.
	 * @param blockType Type of the block.
	 * @param block Data of the block.
	 */
	public CellularFWUpdatePacket(int packetID, int frameID, int blockType, byte[] block) {
		super(XBeeAPIType.CELLULAR_FW_UPDATE, frameID);
		this.packetID = packetID;
		this.blockType = blockType;
		this.block = block;
	}

	/**
	 * Reads a {@code CellularFWUpdatePacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static CellularFWUpdatePacket createPacket(ByteBuffer data) {
		int frameID = readByte(data);
		int packetID = readByte(data);
		int blockType = readByte(data);
		byte[] block = readRest(data);
		return new CellularFWUpdatePacket(packetID, frameID, blockType, block);
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(packetID, blockType, block);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("Packet ID", number(packetID, 1),
				"Block type", number(blockType, 1),
				"Payload data", hex(block));
	}
}
