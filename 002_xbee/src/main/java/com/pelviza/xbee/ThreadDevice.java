package com.pelviza.xbee;

import java.net.Inet6Address;

import com.pelviza.xbee.exceptions.XBeeException;

/**
 * A Thread device.
 */
public class ThreadDevice extends XBeeDevice {

	/**
	 * Class constructor. Instantiates a new local {@code ThreadDevice}.
	 *
	 * @param xbeeInterface Interface the module is connected through.
	 * @param timeout Timeout of requests in milliseconds.
	 * @param initialize {@code true} to read the device parameters now.
	 *
	 * @throws XBeeException if the parameters cannot be read.
	 */
	public ThreadDevice(XBeeInterface xbeeInterface, int timeout, boolean initialize) {
		super(xbeeInterface, timeout, initialize);
	}

	/**
	 * Class constructor. Instantiates a new remote {@code ThreadDevice} reached by
	 * its IPv6 address.
	 *
	 * @param localDevice Local device it is reached through.
	 * @param ipv6Address IPv6 address.
	 * @param initialize {@code true} to read the device parameters now.
	 *
	 * @throws XBeeException if the parameters cannot be read.
	 */
	public ThreadDevice(XBeeDevice localDevice, Inet6Address ipv6Address, boolean initialize) {
		super(localDevice, ipv6Address, initialize);
	}
}
