package com.pelviza.xbee;

import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;

/**
 * An XBee SX device.
 */
public class SXDevice extends XBeeDevice {

	/**
	 * Class constructor. Instantiates a new local {@code SXDevice}.
	 *
	 * @param xbeeInterface Interface the module is connected through.
	 * @param timeout Timeout of requests in milliseconds.
	 * @param initialize {@code true} to read the device parameters now.
	 *
	 * @throws XBeeException if the parameters cannot be read.
	 */
	public SXDevice(XBeeInterface xbeeInterface, int timeout, boolean initialize) {
		super(xbeeInterface, timeout, initialize);
	}

	/**
	 * Class constructor. Instantiates a new remote {@code SXDevice}.
	 *
	 * @param localDevice Local device it is reached through.
	 * @param address64 64-bit address.
	 * @param address16 16-bit address, {@code null} if it is not known.
	 * @param nodeIdentifier Node identifier.
	 */
	public SXDevice(XBeeDevice localDevice, XBee64BitAddress address64, XBee16BitAddress address16, String nodeIdentifier) {
		super(localDevice, address64, address16, nodeIdentifier);
	}

	/**
	 * Returns the signal strength of the last discovery that reported this
	 * device, or else the one of the last packet it received ({@code DB}).
	 *
	 * @return The signal strength in dBm (negative).
	 */
	public int getSignalStrength() {
		return -(signalStrength != 0 ? signalStrength : readByteParameter("DB"));
	}
}
