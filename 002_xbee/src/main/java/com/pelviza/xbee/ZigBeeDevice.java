package com.pelviza.xbee;

import java.util.HashMap;

import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.NeighborRelationship;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;

/**
 * A ZigBee device.
 */
public class ZigBeeDevice extends XBeeDevice {

	/**
	 * Class constructor. Instantiates a new local {@code ZigBeeDevice}.
	 *
	 * @param xbeeInterface Interface the module is connected through.
	 * @param timeout Timeout of requests in milliseconds.
	 * @param initialize {@code true} to read the device parameters now.
	 *
	 * @throws XBeeException if the parameters cannot be read.
	 */
	public ZigBeeDevice(XBeeInterface xbeeInterface, int timeout, boolean initialize) {
		super(xbeeInterface, timeout, initialize);
	}

	/**
	 * Class constructor. Instantiates a new remote {@code ZigBeeDevice}.
	 *
	 * @param localDevice Local device it is reached through.
	 * @param address64 64-bit address.
	 * @param address16 16-bit address, {@code null} if it is not known.
	 * @param nodeIdentifier Node identifier.
	 */
	public ZigBeeDevice(XBeeDevice localDevice, XBee64BitAddress address64, XBee16BitAddress address16, String nodeIdentifier) {
		super(localDevice, address64, address16, nodeIdentifier);
	}

	/**
	 * Reads the neighbor table of this device and waits for it.
	 *
	 * @param timeout Timeout in milliseconds.
	 * @param initializeDevices {@code true} to read the parameters of each
	 *                          neighbor.
	 * @param routersOnly {@code true} to leave out the end devices.
	 *
	 * @return Each neighbor with its link quality.
	 *
	 * @throws XBeeException if the table cannot be read.
	 */
	public HashMap<XBeeDevice, Integer> getNeighborTable(int timeout, boolean initializeDevices, boolean routersOnly) {
		HashMap<XBeeDevice, Integer> neighbors = new HashMap<>();
		String[] error = new String[1];
		NeighborTableReader reader = new NeighborTableReader(this, initializeDevices, routersOnly, timeout);
		NeighborTableReader.INeighborTableReadListener listener = new NeighborTableReader.INeighborTableReadListener() {
			@Override
			public void neighborRead(XBeeDevice owner, XBeeDevice neighbor, NeighborRelationship relationship) {
				neighbors.put(neighbor, neighbor.signalStrength());
			}

			@Override
			public void processFinished(XBeeDevice owner) {
			}

			@Override
			public void processError(XBeeDevice owner, String message) {
				error[0] = message;
			}
		};
		try {
			reader.read(listener);
		} catch (InvalidModeException e) {
			throw new XBeeException(XBeeException.INVALID_OPERATING_MODE, e.getMessage());
		}
		if (error[0] != null)
			throw new XBeeException(XBeeException.GENERIC_ERROR, error[0]);
		return neighbors;
	}

	/**
	 * Returns the 16-bit address of the parent of this device (reported by
	 * the discovery, or else read with {@code MP}).
	 *
	 * @return The parent address, {@code null} if it is not known.
	 */
	public XBee16BitAddress getParentAddress() {
		if (parentAddress == null) {
			String mp = readParameter("MP", false);
			if (mp != null && !mp.isEmpty())
				parentAddress = new XBee16BitAddress(mp);
		}
		return parentAddress;
	}

	/**
	 * Returns the link quality the last neighbor table reported for this
	 * device, or else the signal strength of the last packet it received
	 * ({@code DB}).
	 *
	 * @return The signal strength.
	 */
	public int getSignalStrength() {
		return signalStrength != 0 ? signalStrength : readByteParameter("DB");
	}
}
