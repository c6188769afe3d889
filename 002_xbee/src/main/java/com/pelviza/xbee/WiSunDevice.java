package com.pelviza.xbee;

import java.net.Inet6Address;

import com.pelviza.xbee.exceptions.XBeeException;

/**
 * A Wi-SUN device.
 */
public class WiSunDevice extends XBeeDevice {

	/**
	 * Class constructor. Instantiates a new local {@code WiSunDevice}.
	 *
	 * @param xbeeInterface Interface the module is connected through.
	 * @param timeout Timeout of requests in milliseconds.
	 * @param initialize {@code true} to read the device parameters now.
	 *
	 * @throws XBeeException if the parameters cannot be read.
	 */
	public WiSunDevice(XBeeInterface xbeeInterface, int timeout, boolean initialize) {
		super(xbeeInterface, timeout, initialize);
	}

	/**
	 * Class constructor. Instantiates a new remote {@code WiSunDevice} reached by
	 * its IPv6 address.
	 *
	 * @param localDevice Local device it is reached through.
	 * @param ipv6Address IPv6 address.
	 * @param initialize {@code true} to read the device parameters now.
	 *
	 * @throws XBeeException if the parameters cannot be read.
	 */
	public WiSunDevice(XBeeDevice localDevice, Inet6Address ipv6Address, boolean initialize) {
		super(localDevice, ipv6Address, initialize);
	}
}
