package com.pelviza.xbee;

import java.util.ArrayList;
import java.util.List;

import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBee64BitAddress;

/**
 * Discovers the remote devices of the network of a device ({@code ND}) in
 * its own thread. The discovery is repeated the given number of rounds, which
 * share the timeout; each device is reported once.
 */
public class NodeDiscovery {

	/**
	 * Listener of a node discovery.
	 */
	public interface INodeDiscoveryListener {

		/**
		 * Called for each device discovered.
		 *
		 * @param localDevice Device that runs the discovery.
		 * @param discoveredDevice The device discovered.
		 */
		void deviceDiscovered(XBeeDevice localDevice, XBeeDevice discoveredDevice);

		/**
		 * Called when the discovery fails.
		 *
		 * @param localDevice Device that runs the discovery.
		 * @param error Error message.
		 */
		void discoveryError(XBeeDevice localDevice, String error);

		/**
		 * Called when the discovery has finished.
		 *
		 * @param localDevice Device that ran the discovery.
		 */
		void discoveryFinished(XBeeDevice localDevice);
	}

	// Variables.
	private final XBeeDevice device;
	private final int rounds;
	private final boolean initializeDevices;
	private final int timeout;
	private volatile boolean stopped;
	private volatile boolean finished;

	/**
	 * Class constructor. Instantiates a new {@code NodeDiscovery}.
	 *
	 * @param device Device that runs the discovery.
	 * @param rounds Number of discovery rounds.
	 * @param timeout Total discovery time in milliseconds; a negative one: each
	 *                round lasts until the module ends its answers.
	 */
	public NodeDiscovery(XBeeDevice device, int rounds, int timeout) {
		this(device, rounds, false, timeout);
	}

	/**
	 * Class constructor. Instantiates a new {@code NodeDiscovery}.
	 *
	 * @param device Device that runs the discovery.
	 * @param rounds Number of discovery rounds.
	 * @param initializeDevices {@code true} to read the parameters of each
	 *                          device discovered.
	 * @param timeout Total discovery time in milliseconds; a negative one: each
	 *                round lasts until the module ends its answers.
	 */
	public NodeDiscovery(XBeeDevice device, int rounds, boolean initializeDevices, int timeout) {
		this.device = device;
		this.rounds = Math.max(rounds, 1);
		this.initializeDevices = initializeDevices;
		this.timeout = timeout;
	}

	/**
	 * Starts the discovery in a new thread.
	 *
	 * @param listener Listener of the discovery.
	 *
	 * @throws XBeeException if the device is not connected.
	 */
	public void discoverDevices(INodeDiscoveryListener listener) {
		if (!device.isConnected())
			throw new XBeeException(XBeeException.INTERFACE_NOT_OPEN,
					XBeeException.getTypeString(XBeeException.INTERFACE_NOT_OPEN) + " > The device is not connected.");
		finished = false;
		stopped = false;
		Thread thread = new Thread(() -> {
			List<XBee64BitAddress> reported = new ArrayList<>();
			try {
				for (int i = 0; i < rounds && !stopped; i++) {
					device.discoverNodes(timeout < 0 ? timeout : timeout / rounds, initializeDevices, "ND", remote -> {
						if (!reported.contains(remote.get64bitAddress())) {
							reported.add(remote.get64bitAddress());
							listener.deviceDiscovered(device, remote);
						}
						return false;
					}, () -> stopped);
				}
				finished = true;
				listener.discoveryFinished(device);
			} catch (XBeeException | InvalidModeException e) {
				finished = true;
				listener.discoveryError(device, e.getMessage());
			}
		}, "Node discovery " + device);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Stops the discovery.
	 */
	public void stop() {
		stopped = true;
	}

	/**
	 * Returns whether the discovery has finished.
	 *
	 * @return {@code true} if it has finished.
	 */
	public boolean hasFinished() {
		return finished;
	}
}
