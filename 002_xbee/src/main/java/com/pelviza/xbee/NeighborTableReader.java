package com.pelviza.xbee;

import java.util.Arrays;

import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.NeighborRelationship;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.utils.ByteUtils;

/**
 * Reads the neighbor table of a ZigBee device (ZDO {@code Mgmt_Lqi_req}).
 */
public class NeighborTableReader extends ZDOCommand {

	/**
	 * Listener of a neighbor table reading.
	 */
	public interface INeighborTableReadListener {

		/**
		 * Called for each neighbor read.
		 *
		 * @param owner Device whose table is read.
		 * @param neighbor The neighbor.
		 * @param relationship Relationship of the neighbor to the owner.
		 */
		void neighborRead(XBeeDevice owner, XBeeDevice neighbor, NeighborRelationship relationship);

		/**
		 * Called when the whole table has been read.
		 *
		 * @param owner Device whose table was read.
		 */
		void processFinished(XBeeDevice owner);

		/**
		 * Called when the reading fails.
		 *
		 * @param owner Device whose table is read.
		 * @param message Error message.
		 */
		void processError(XBeeDevice owner, String message);
	}

	// Constants.
	private static final int CLUSTER_MGMT_LQI = 0x0031;
	private static final int ENTRY_SIZE = 22;

	// Variables.
	private final boolean initializeDevices;
	private final boolean routersOnly;
	private INeighborTableReadListener listener;

	/**
	 * Class constructor. Instantiates a new {@code NeighborTableReader}.
	 *
	 * @param device Device whose table is read.
	 * @param initializeDevices {@code true} to read the parameters of each
	 *                          neighbor.
	 * @param routersOnly {@code true} to leave out the end devices.
	 * @param timeout Timeout of each page in milliseconds.
	 */
	public NeighborTableReader(ZigBeeDevice device, boolean initializeDevices, boolean routersOnly, int timeout) {
		super(device, CLUSTER_MGMT_LQI, timeout);
		this.initializeDevices = initializeDevices;
		this.routersOnly = routersOnly;
	}

	/**
	 * Reads the neighbor table in a new thread, reporting to the listener.
	 *
	 * @param listener The listener.
	 *
	 * @throws InvalidModeException if the local device is not in API mode.
	 */
	public void readNeighborTable(INeighborTableReadListener listener) throws InvalidModeException {
		this.listener = listener;
		start();
	}

	/**
	 * Reads the neighbor table in this thread, reporting to the listener.
	 *
	 * @param listener The listener.
	 *
	 * @throws InvalidModeException if the local device is not in API mode.
	 */
	void read(INeighborTableReadListener listener) throws InvalidModeException {
		XBeeDevice local = device.isRemote() ? device.getLocalDevice() : device;
		if (!local.getMode().isApi())
			throw new InvalidModeException("The operating mode of the device must be API or API escaped.");
		this.listener = listener;
		run();
	}

	@Override
	protected void run() {
		XBeeDevice local = device.isRemote() ? device.getLocalDevice() : device;
		try {
			int index = 0;
			int total;
			do {
				byte[] page = requestPage(index);
				total = page[2] & 0xFF;
				int count = page[4] & 0xFF;
				for (int i = 0; i < count && !isStopped(); i++) {
					int offset = 5 + i * ENTRY_SIZE;
					if (offset + ENTRY_SIZE > page.length)
						break;
					reportNeighbor(local, Arrays.copyOfRange(page, offset, offset + ENTRY_SIZE));
				}
				if (count == 0)
					break;
				index += count;
			} while (index < total && !isStopped());
			listener.processFinished(device);
		} catch (XBeeException e) {
			listener.processError(device, e.getMessage());
		}
	}

	private void reportNeighbor(XBeeDevice local, byte[] entry) {
		XBee64BitAddress address64 = new XBee64BitAddress(ByteUtils.swapByteArray(Arrays.copyOfRange(entry, 8, 16)));
		XBee16BitAddress address16 = new XBee16BitAddress(ByteUtils.swapByteArray(Arrays.copyOfRange(entry, 16, 18)));
		XBeeDeviceType role = XBeeDeviceType.get(entry[18] & 0x03);
		NeighborRelationship relationship = NeighborRelationship.get((entry[18] >> 4) & 0x07);
		if (routersOnly && role == XBeeDeviceType.END_DEVICE)
			return;
		XBeeDevice neighbor = XBeeDevice.createRemoteXBeeDevice(local, "", address16, address64, role, null, false);
		neighbor.signalStrength = entry[21] & 0xFF;
		if (initializeDevices) {
			try {
				neighbor.initializeParameters();
			} catch (XBeeException e) {
				// The neighbor is reported with what the table told.
			}
		}
		listener.neighborRead(device, neighbor, relationship);
	}
}
