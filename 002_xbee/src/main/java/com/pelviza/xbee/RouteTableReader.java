package com.pelviza.xbee;

import java.util.Arrays;

import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.utils.ByteUtils;

/**
 * Reads the route table of a ZigBee device (ZDO {@code Mgmt_Rtg_req}).
 */
public class RouteTableReader extends ZDOCommand {

	/**
	 * Listener of a route table reading.
	 */
	public interface IRouteTableReadListener {

		/**
		 * Called for each route read.
		 *
		 * @param owner Device whose table is read.
		 * @param route The route.
		 */
		void routeRead(XBeeDevice owner, Route route);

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
	private static final int CLUSTER_MGMT_RTG = 0x0032;
	private static final int ENTRY_SIZE = 5;

	// Variables.
	private final boolean activeOnly;
	private IRouteTableReadListener listener;

	/**
	 * Class constructor. Instantiates a new {@code RouteTableReader}.
	 *
	 * @param device Device whose table is read.
	 * @param activeOnly {@code true} to report only the active routes.
	 * @param timeout Timeout of each page in milliseconds.
	 */
	public RouteTableReader(ZigBeeDevice device, boolean activeOnly, int timeout) {
		super(device, CLUSTER_MGMT_RTG, timeout);
		this.activeOnly = activeOnly;
	}

	/**
	 * Reads the route table in a new thread, reporting to the listener.
	 *
	 * @param listener The listener.
	 *
	 * @throws InvalidModeException if the local device is not in API mode.
	 */
	public void readRouteTable(IRouteTableReadListener listener) throws InvalidModeException {
		this.listener = listener;
		start();
	}

	@Override
	protected void run() {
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
					byte[] entry = Arrays.copyOfRange(page, offset, offset + ENTRY_SIZE);
					Route.RouteStatus status = Route.RouteStatus.get(entry[2] & 0x07);
					if (activeOnly && status != Route.RouteStatus.ACTIVE)
						continue;
					listener.routeRead(device, new Route(
							new XBee16BitAddress(ByteUtils.swapByteArray(Arrays.copyOfRange(entry, 0, 2))),
							new XBee16BitAddress(ByteUtils.swapByteArray(Arrays.copyOfRange(entry, 3, 5))), status));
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
}
