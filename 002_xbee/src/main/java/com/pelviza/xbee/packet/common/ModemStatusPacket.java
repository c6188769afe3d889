package com.pelviza.xbee.packet.common;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

/**
 * Modem Status (0x8A): an event of the local device (reset, network joined
 * or left, ...).
 */
public class ModemStatusPacket extends XBeeAPIPacket {

	// Variables.
	private final int status;

	/**
	 * Class constructor. Instantiates a new {@code ModemStatusPacket}.
	 *
	 * @param status Modem status.
	 */
	public ModemStatusPacket(int status) {
		super(XBeeAPIType.MODEM_STATUS);
		this.status = status;
	}

	/**
	 * Reads a {@code ModemStatusPacket} from the fields after the frame type.
	 *
	 * @param data Fields after the frame type.
	 *
	 * @return The packet.
	 */
	public static ModemStatusPacket createPacket(ByteBuffer data) {
		return new ModemStatusPacket(readByte(data));
	}

	@Override
	protected byte[] getAPIData() {
		return bytes(status);
	}

	@Override
	protected LinkedHashMap<String, String> getAPIDataParameters() {
		return parameters("Modem status", described(status, getDescription(status)));
	}

	/**
	 * Returns the meaning of the given modem status.
	 *
	 * @param status Modem status.
	 *
	 * @return The description of the status.
	 */
	private static String getDescription(int status) {
		switch (status) {
		case 0x00: return "Hardware reset";
		case 0x01: return "Watchdog timer reset";
		case 0x02: return "Joined network";
		case 0x03: return "Disassociated";
		case 0x06: return "Coordinator started";
		case 0x07: return "Network security key updated";
		case 0x0B: return "Network woke up";
		case 0x0C: return "Network went to sleep";
		case 0x0D: return "Voltage supply limit exceeded";
		case 0x11: return "Modem configuration changed while join in progress";
		default: return status >= 0x80 ? "Stack error" : "Unknown status";
		}
	}
}
