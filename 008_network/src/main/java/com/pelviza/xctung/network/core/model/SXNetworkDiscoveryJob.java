package com.pelviza.xctung.network.core.model;

import com.pelviza.xbee.NeighborFinder;
import com.pelviza.xbee.Route;
import com.pelviza.xbee.SXDevice;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xctung.network.NetworkAddon;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.osgi.util.NLS;

/**
 * This class contains the actual network discovery process, and runs in its own
 * thread.
 *
 */
public class SXNetworkDiscoveryJob extends NetworkDiscoveryJob implements NeighborFinder.INeighborFinderListener {

	// Constants.
	private static final String NO_COMMAND = "NO";

	private static final String ERROR_CONFIGURING_NO = "Could not read NO value of the local device {0}";
	private static final String ERROR_RESTORING_NO = "Could not restore local device's ({0}) NO value: {1}";

	// Variables.
	private Hashtable<String, NeighborFinder> neighborFinder = new Hashtable<String, NeighborFinder>(0);

	/**
	 * -1 means the NO value needs no restoring. Any other value is the original NO, which
	 * postConfigureNO writes back when discovery ends.
	 */
	private int savedNOValue = -1;

	/**
	 * Class constructor. Instantiates a new {@code SXNetworkDiscoveryJob} with
	 * the given elements.
	 * 
	 * @param network The {@code Network} to discover.
	 * @param timeout The discovery timeout in seconds.
	 */
	public SXNetworkDiscoveryJob(Network network, int timeout) {
		super(network, timeout);
	}

	@Override
	protected IStatus initDiscovery(Network network, LinkedBlockingQueue<XBeeDevice> deviceQueue,
			IProgressMonitor monitor) {
		// The base setup runs first. If it fails, NO is never read or changed.
		IStatus ret = super.initDiscovery(network, deviceQueue, monitor);
		if(!ret.isOK())
			return ret;

		// The local device must be an SXDevice, otherwise this cast throws ClassCastException.
		SXDevice device = (SXDevice)getLocalDevice();

		try {
			preConfigureNO(device);
		} catch (XBeeException e) {
			if(NetworkAddon.isDebugging())
				e.printStackTrace();
			return new Status(Status.ERROR, "com.pelviza.xctung.network", e.getMessage());
		}

		return ret;
	}

	public void neighborFound(XBeeDevice reportingDevice, XBeeDevice neighbor) {
		// Only SXDevice reporters are handled; other reports are ignored.
		if(!(reportingDevice instanceof SXDevice))
			return;

		// Update reporting node as reachable
		Node reportingNode = network.getNode(reportingDevice);
		reportingNode.setReachable(true);

		// If neighbor is the same as reporting, then it is just to set reachable (is done before)
		if(neighbor.equals(reportingDevice))
			return;

		NetworkAddon.debugPrint("     o Discovered neighbor of "+getDeviceID(reportingDevice )+": "+getDeviceID(neighbor));

		// Add neighbor Node to Network (if it is already in the network, a NULL will be returned).
		Node neighbNode = network.addNode(neighbor, reportingDevice);
		if (neighbNode == null) {
			// Node already in network FOR THIS SCAN: we can get scan counter value (new value) and found date (new value)
			neighbNode = network.getNode(neighbor);
			NetworkAddon.debugPrint("       - NODE already in network in this scan (scan: "+neighbNode.getScanCounter()+") "+getDeviceID(neighbor));
		} else {
			// Later put this node to analyze its neighbors.
			try {
				// A new node is queued so its own neighbors are discovered later. If the put is
				// interrupted, the node stays in the network but is never queued.
				nodesQueue.put(neighbor);
			} catch (InterruptedException e) {
				if(NetworkAddon.isDebugging())
					e.printStackTrace();
			}
			scanNetworkTimer.reCalculateScanTime(neighbor, ScanNetworkTimer.DISCOVERED);
			NetworkAddon.debugPrint("       - Added to network (scan: "+neighbNode.getScanCounter()+")");
		}

		Connection connection = new Connection(reportingNode, neighbNode, ((SXDevice)neighbor).getSignalStrength(), -9999, Route.RouteStatus.ACTIVE, Route.RouteStatus.ACTIVE);
		// we do not need a check of the connection: we are creating only 'ones'...
		if (network.addConnection(connection, false)) {
			NetworkAddon.debugPrint("       - Added connection (RSSI: "+((SXDevice)neighbor).getSignalStrength()+")"+getDeviceID(reportingDevice)+" >>> "+getDeviceID(neighbor));
		} else {
			NetworkAddon.debugPrint("       - CONNECTION already in network in this scan (scan: "+neighbNode.getScanCounter()+") "+getDeviceID(reportingDevice)+" >>> "+getDeviceID(neighbor));
		}

		// Marked reachable and announced each time, whether the node is new or already known.
		neighbNode.setReachable(true);
		network.notifyNetworkChanged(neighbNode, true);
	}

	public void processError(XBeeDevice reporter, String error) {
		processDiscoveryError(reporter, error);
		// Removing the finder here is what ends the wait loop in discoveryDone. A finder that
		// neither finishes nor fails keeps that loop polling.
		neighborFinder.remove(reporter.getAddressString());
		scanNetworkTimer.reCalculateScanTime(reporter, ScanNetworkTimer.FINISHED_REQUEST);
	}

	public void processFinished(XBeeDevice reporter) {
		processDiscoveryFinished(reporter);
		neighborFinder.remove(reporter.getAddressString());
		scanNetworkTimer.reCalculateScanTime(reporter, ScanNetworkTimer.FINISHED_REQUEST);
	}

	/**
	 * Discover neighbors.
	 *
	 * @param currentDevice the device to discover the neighbors from
	 * @param discoveredDevices addresses of the devices whose neighbors are being discovered
	 * @param timeout the discovery timeout in seconds
	 */
	@Override
	protected IStatus discoverNeighbors(XBeeDevice currentDevice, Vector<String> discoveredDevices, int timeout) {
		// Devices other than SXDevice fall back to the base discovery.
		if(!(currentDevice instanceof SXDevice))
			return super.discoverNeighbors(currentDevice, discoveredDevices, timeout);

		try {
			NetworkAddon.debugPrint("   [o] Calling NEIGHBOR FINDER for node "+getDeviceID(currentDevice));
			// The timeout arrives in seconds and the finder takes milliseconds, e.g. 20 s becomes
			// 20000.
			NeighborFinder nodeFinder = new NeighborFinder(currentDevice, false, timeout*1000);
			discoveredDevices.add(currentDevice.getAddressString());
			// Keyed by address string, the same key that processFinished, processError and
			// discoveryDone use.
			neighborFinder.put(currentDevice.getAddressString(), nodeFinder);
			nodeFinder.findNeighbors(this);
		} catch (XBeeException e) {
			if(NetworkAddon.isDebugging()) {
				NetworkAddon.debugPrint("[***** ERROR] While discovering neighbors of "+getDeviceID(currentDevice)+": "+e.getMessage());
				e.printStackTrace();
			}
			return new Status(Status.ERROR, "com.pelviza.xctung.network",
					NLS.bind(ERROR_DISCOVER, getDeviceID(currentDevice), e.getMessage()));
		}

		return Status.OK_STATUS;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.network.core.model.NetworkDiscoveryJob#discoveryDone(org.eclipse.core.runtime.jobs.IJobChangeEvent)
	 */
	@Override
	protected void discoveryDone(IJobChangeEvent event) {
		NeighborFinder nodeFinder;
		// Iterates over a copy, so changes made to activeProcesses while waiting do not disturb
		// the loop.
		for (String devAddress: new Vector<String>(activeProcesses)) {
			nodeFinder = neighborFinder.get(devAddress);
			if(nodeFinder == null)
				continue;
			// Stop each finder that is still registered, then poll every 100 ms until its
			// processFinished or processError callback removes the entry. An interrupt does not
			// end the wait.
			nodeFinder.stop();
			// Wait until the neighbor thread has finished.
			while (neighborFinder.containsKey(devAddress)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// Keep waiting.
				}
			}
		}
		neighborFinder.clear();

		SXDevice localDevice = (SXDevice)getLocalDevice();
		try {
			// Restore only when preConfigureNO raised the value. A failed restore is only printed
			// when debugging, so super.discoveryDone always runs.
			if (savedNOValue != -1)
				postConfigureNO(localDevice);
		} catch (XBeeException e) {
			if(NetworkAddon.isDebugging())
				e.printStackTrace();
		}

		super.discoveryDone(event);
	}

	/**
	 * Preconfigures the {@code NO} parameter of the local device.
	 * 
	 * <p>This method must be invoked before starting a new network discovery.</p>
	 * 
	 * <p>If the current {@code NO} value is lower than 4, this method configures
	 * the {@code NO} parameter value to {@code (old_value + 4)} and keeps the old
	 * value so it can be restored later.</p>
	 * 
	 * @param device The local device to configure.
	 * 
	 * @throws XBeeException If there is any error configuring the {@code NO} parameter.
	 */
	private void preConfigureNO(SXDevice device) throws XBeeException {
		NetworkAddon.debugPrint("[*] Preconfiguring NO");

		String noValue = device.readParameter(NO_COMMAND);
		if (noValue != null) {
			try {
				savedNOValue = Integer.valueOf(noValue);
			} catch (NumberFormatException e) {
				savedNOValue = 4;
			}
		}

		// Values below 4 are raised by 4 and remembered, e.g. NO 1 becomes 5 and is later restored
		// to 1. An unparsable value counts as 4, so it is left unchanged.
		if (noValue != null && savedNOValue < 4) {
			// The request also reports indirect neighbors
			// by setting (old_value += 4).
			device.setParameter(NO_COMMAND, String.valueOf(savedNOValue + 4));
		} else {
			// Change is not needed.
			savedNOValue = -1;
		}

		if (noValue == null)
			throw new XBeeException(XBeeException.GENERIC_ERROR, NLS.bind(ERROR_CONFIGURING_NO, device.toString()));
	}

	/**
	 * Restores the previous {@code NO} value of the local device.
	 * 
	 * @param device The local device to restore.
	 * 
	 * @throws XBeeException If there is any error restoring the {@code NO} parameter.
	 */
	private void postConfigureNO(SXDevice device) throws XBeeException {
		NetworkAddon.debugPrint("[*] Postconfiguring NO");

		// A disconnected device keeps the raised NO value.
		if (!device.isConnected())
			return;

		// Writes back the value saved by preConfigureNO. Any status other than OK becomes an
		// XBeeException carrying the status description.
		ATCommandStatus status = device.setParameter(NO_COMMAND, new StringBuilder().append(savedNOValue).toString());
		if (status != ATCommandStatus.OK)
			throw new XBeeException(XBeeException.GENERIC_ERROR, NLS.bind(ERROR_RESTORING_NO, device.toString(), status.getDescription()));
	}
}
