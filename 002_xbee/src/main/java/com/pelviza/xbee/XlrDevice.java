package com.pelviza.xbee;

import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.models.XBee64BitAddress;

/**
 * An XLR device.
 */
public class XlrDevice extends XBeeDevice {

	/**
	 * Class constructor. Instantiates a new local {@code XlrDevice}.
	 *
	 * @param xbeeInterface Interface the module is connected through.
	 * @param timeout Timeout of requests in milliseconds.
	 * @param initialize {@code true} to read the device parameters now.
	 *
	 * @throws XBeeException if the parameters cannot be read.
	 */
	public XlrDevice(XBeeInterface xbeeInterface, int timeout, boolean initialize) {
		super(xbeeInterface, timeout, initialize);
	}

	/**
	 * Class constructor. Instantiates a new remote {@code XlrDevice}.
	 *
	 * @param localDevice Local device it is reached through.
	 * @param address64 64-bit address.
	 * @param address16 16-bit address, {@code null} if it is not known.
	 * @param nodeIdentifier Node identifier.
	 */
	public XlrDevice(XBeeDevice localDevice, XBee64BitAddress address64, XBee16BitAddress address16, String nodeIdentifier) {
		super(localDevice, address64, address16, nodeIdentifier);
	}

	/**
	 * Determines the protocol the given XLR device works with now, from its
	 * hardware version and the firmware version it reports.
	 *
	 * @param device The device.
	 *
	 * @return The protocol.
	 */
	public static XBeeProtocol determineWorkingProtocol(XBeeDevice device) {
		String firmware = device.readParameter("VR", false);
		return XBeeProtocol.determineProtocol(device.getHardwareVersion(), firmware != null ? firmware : device.getFirmwareVersion());
	}
}
