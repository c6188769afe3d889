package com.pelviza.xbee;

import java.util.ArrayList;

import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;

/**
 * A DigiMesh device.
 */
public class DigiMeshDevice extends XBeeDevice {

	/**
	 * Class constructor. Instantiates a new local {@code DigiMeshDevice}.
	 *
	 * @param xbeeInterface Interface the module is connected through.
	 * @param timeout Timeout of requests in milliseconds.
	 * @param initialize {@code true} to read the device parameters now.
	 *
	 * @throws XBeeException if the parameters cannot be read.
	 */
	public DigiMeshDevice(XBeeInterface xbeeInterface, int timeout, boolean initialize) {
		super(xbeeInterface, timeout, initialize);
	}

	/**
	 * Class constructor. Instantiates a new remote {@code DigiMeshDevice}.
	 *
	 * @param localDevice Local device it is reached through.
	 * @param address64 64-bit address.
	 * @param address16 16-bit address, {@code null} if it is not known.
	 * @param nodeIdentifier Node identifier.
	 */
	public DigiMeshDevice(XBeeDevice localDevice, XBee64BitAddress address64, XBee16BitAddress address16, String nodeIdentifier) {
		super(localDevice, address64, address16, nodeIdentifier);
	}

	/**
	 * Finds the neighbors of this device (the devices it hears directly,
	 * {@code FN}), each with the signal strength it was heard with.
	 *
	 * @return The neighbors found.
	 *
	 * @throws InvalidModeException if the local device is not in API mode.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList findNeighbors() throws InvalidModeException {
		ArrayList neighbors = new ArrayList();
		discoverNodes(Math.max(getDefaultTimeout(), DEFAULT_REMOTE_TIMEOUT), false, "FN", device -> {
			neighbors.add(device);
			return false;
		}, () -> false);
		return neighbors;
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
