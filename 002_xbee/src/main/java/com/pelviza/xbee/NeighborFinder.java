package com.pelviza.xbee;

import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;

/**
 * Finds the neighbors of a device (the devices it hears directly,
 * {@code FN}) in its own thread.
 */
public class NeighborFinder {

	/**
	 * Listener of a neighbor search.
	 */
	public interface INeighborFinderListener {

		/**
		 * Called for each neighbor found.
		 *
		 * @param reporter Device whose neighbors are searched.
		 * @param neighbor The neighbor.
		 */
		void neighborFound(XBeeDevice reporter, XBeeDevice neighbor);

		/**
		 * Called when the search fails.
		 *
		 * @param reporter Device whose neighbors are searched.
		 * @param error Error message.
		 */
		void processError(XBeeDevice reporter, String error);

		/**
		 * Called when the search has finished.
		 *
		 * @param reporter Device whose neighbors were searched.
		 */
		void processFinished(XBeeDevice reporter);
	}

	// Variables.
	private final XBeeDevice device;
	private final boolean initializeDevices;
	private final int timeout;
	private volatile boolean stopped;

	/**
	 * Class constructor. Instantiates a new {@code NeighborFinder}.
	 *
	 * @param device Device whose neighbors are searched.
	 * @param initializeDevices {@code true} to read the parameters of each
	 *                          neighbor.
	 * @param timeout Search time in milliseconds.
	 */
	public NeighborFinder(XBeeDevice device, boolean initializeDevices, int timeout) {
		this.device = device;
		this.initializeDevices = initializeDevices;
		this.timeout = timeout;
	}

	/**
	 * Starts the search in a new thread.
	 *
	 * @param listener Listener of the search.
	 */
	public void findNeighbors(INeighborFinderListener listener) {
		stopped = false;
		Thread thread = new Thread(() -> {
			try {
				device.discoverNodes(timeout, initializeDevices, "FN", neighbor -> {
					listener.neighborFound(device, neighbor);
					return false;
				}, () -> stopped);
				listener.processFinished(device);
			} catch (XBeeException | InvalidModeException e) {
				listener.processError(device, e.getMessage());
			}
		}, "Neighbor finder " + device);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Stops the search.
	 */
	public void stop() {
		stopped = true;
	}
}
