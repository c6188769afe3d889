package com.pelviza.xbee.packet.zigbee;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.models.BootloaderMessageType;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Over-the-Air Firmware Update Status (0xA0): bootloader message of a remote
 * device whose firmware is being updated.
 */
public class ZigBeeOverTheAirFirmwareUpdateStatusPacket extends XBeeAPIPacket {

	// Variables.
	private final XBee64BitAddress sourceAddress64;
	private final XBee16BitAddress updaterAddress16;
	private final int receiveOptions;
	private final int bootloaderMessageType;
	private final int blockNumber;
	private final XBee64BitAddress targetAddress64;

	/**
	 * Class constructor. Instantiates a new {@code ZigBeeOverTheAirFirmwareUpdateStatusPacket}.
	 *
	 * @param sourceAddress64 64-bit address of the remote device that answers.
	 * @param updaterAddress16 16-bit address of the updater.
	 * @param receiveOptions Receive options bit field.
	 * @param bootloaderMessageType Bootloader message type.
	 * @param blockNumber Block number the message is about.
	 * @param targetAddress64 64-bit address of the device being updated.
	 */
	public ZigBeeOverTheAirFirmwareUpdateStatusPacket(XBee64BitAddress sourceAddress64,
			XBee16BitAddress updaterAddress16, int receiveOptions, int bootloaderMessageType, int blockNumber,
			XBee64BitAddress targetAddress64) {
		super(XBeeAPIType.OVER_THE_AIR_FIRMWARE_UPDATE_STATUS);
		this.sourceAddress64 = sourceAddress64;
		this.updaterAddress16 = updaterAddress16;
		this.receiveOptions = receiveOptions;
		this.bootloaderMessageType = bootloaderMessageType;
		this.blockNumber = blockNumber;
		this.targetAddress64 = targetAddress64;
	}

	/**
	 * Reads a {@code ZigBeeOverTheAirFirmwareUpdateStatusPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static ZigBeeOverTheAirFirmwareUpdateStatusPacket createPacket(ByteBuffer data) {
		return new ZigBeeOverTheAirFirmwareUpdateStatusPacket(new XBee64BitAddress(read(data, 8)),
				new XBee16BitAddress(read(data, 2)), readByte(data), readByte(data), readByte(data),
				new XBee64BitAddress(read(data, 8)));
	}

	/**
	 * Returns the 64-bit address of the remote device that answers.
	 *
	 * @return The 64-bit address of the remote device that answers.
	 */
	public XBee64BitAddress getDes64bitAddress() {
		return sourceAddress64;
	}

	/**
	 * Returns the 64-bit address of the device being updated.
	 *
	 * @return The 64-bit address of the device being updated.
	 */
	public XBee64BitAddress getTarget64bitAddress() {
		return targetAddress64;
	}

	/**
	 * Returns the bootloader message type.
	 *
	 * @return The bootloader message type.
	 */
	public BootloaderMessageType getBootloaderMessageType() {
		return BootloaderMessageType.get(bootloaderMessageType);
	}

	/**
	 * Returns the block number.
	 *
	 * @return The block number.
	 */
	public int getBlockNumber() {
		return blockNumber;
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(sourceAddress64.getValue(), updaterAddress16.getValue(), receiveOptions,
				bootloaderMessageType, blockNumber, targetAddress64.getValue());
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("64-bit source address", hex(sourceAddress64.getValue()),
				"16-bit dest. address", hex(updaterAddress16.getValue()),
				"Receive options", number(receiveOptions, 1),
				"Bootloader message type", described(bootloaderMessageType, BootloaderMessageType.get(bootloaderMessageType).getDescription()),
				"Block number", number(blockNumber, 1),
				"64-bit target address", hex(targetAddress64.getValue()));
	}
}
