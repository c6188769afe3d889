package com.pelviza.xctung.network.core.model;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.network.NetworkAddon;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * ScanNetworkTimer class.
 *
 */
public class ScanNetworkTimer {

	// Constants.
	protected static final int SEND_REQUEST = 0;
	/**
	 * Event codes passed to reCalculateScanTime.
	 */
	protected static final int DISCOVERED = 1;
	protected static final int FINISHED_REQUEST = 2;

	public static final int DEFAULT_PERIOD = 1000; // 1 second
	public static final int DEFAULT_DELAY = 0;
	public static final int ERROR_MARGIN = 1000;

	// Variables.
	private Network network;

	// Timers.
	private Timer notificationTimer;

	// HashTable for quick access (using 'keys' for the first time we give a new key).
	private OrderedHashtable<String, Long> sentRequestDates = new OrderedHashtable<String, Long>(0);
	// Vector will store all real scan times, to later calculate a 'general' node time estimation.
	private Vector<Long> discoveredTimes = new Vector<Long>(0);

	// Awaiting
	private int numberOfNodesToRequest = 0;

	// Variable for time remaining
	private volatile long timerRemaining;

	ScanNetworkTimer(Network network) {
		this.network = network;
		this.timerRemaining = 0;
		this.network.setScanStartDate(0);
	}

	long getScanRemainingTime() {
		return timerRemaining;
	}

	public void initialize() {
		network.setScanStartDate(System.currentTimeMillis());
		// Clear all we were keeping with the scan requests
		sentRequestDates.clear();
		discoveredTimes.clear();
		numberOfNodesToRequest = 0;

		// The first estimate for a scan is a single node time for the local device.
		long nodeTime = calculateNodeTime(network.getLocalDevice());
		NetworkAddon.debugPrint(">> Initial estimation: "+nodeTime);
		network.setEstimatedScanDuration(nodeTime);
		calculateRemaining();
	}

	public void start(long delay, long period) {
		// Any running timer is cancelled first, so only one NotificationTask counts down.
		if(notificationTimer != null) {
			notificationTimer.cancel();
			notificationTimer = null;
		}

		// Set the period to call the timer.
		notificationTimer = new Timer("networkScanTimer", true);
		notificationTimer.schedule(new NotificationTask (), delay, period);
	}

	public void cancel(boolean purge) {
		if (notificationTimer != null){
			notificationTimer.cancel();
			// purge drops cancelled tasks from the timer queue. The counters are then reset and
			// listeners receive 0.
			if(purge)
				notificationTimer.purge();
		}
		notificationTimer = null;

		// Clear all we were keeping with the scan requests
		sentRequestDates.clear();
		discoveredTimes.clear();
		timerRemaining = 0;
		numberOfNodesToRequest = 0;

		network.notifyUpdateScanInformation(timerRemaining);
	}

	/**
	 * Storing an address again replaces its time but keeps its place in insertion order, which the
	 * DISCOVERED and FINISHED_REQUEST estimates rely on.
	 */
	public void storeSentRequest(XBeeDevice reportingDevice, long timeOfRequest) {
		// first we store the time we asked the Node.
		sentRequestDates.put(reportingDevice.getAddressString(), timeOfRequest);
	}

	public void reCalculateScanTime(XBeeDevice reportingDevice, int event) {
		// depending on the preferences, calculate...
		switch(network.getDiscoveryModePreference()) {
		// Only modes 0 and 1 change the estimate. Any other value still refreshes the remaining
		// time.
		case 0: // Flood
			calculateFloodEstimation(reportingDevice, event);
			break;
		case 1: // Cascade
			calculateCascadeEstimation(reportingDevice, event);
			break;
		}
		calculateRemaining();
	}

	/**
	 * Gets the time approximation of the given node.
	 * 
	 * <p>If it is not available in the last scan a predefined timeout is used.</p>
	 * 
	 * @param node The node to get his approximate timeout.
	 * @return Time approximation in milliseconds.
	 */
	private long calculateNodeTime (XBeeDevice node) {

		// FIRST APPROXIMATION.
		long nodeTime = network.getAverageNodeTimeFromLastScan();
		// A zero average means there was no previous scan, so the discovery timeout in seconds is
		// used. E.g. 10 s gives 10000 ms, doubled to 20000 ms for ZigBee.
		if (nodeTime == 0) {
			// If this latest average is zero, then there is not last scan. Get the default scan
			nodeTime = (network.getDiscoveryTimeoutPreference() * 1000);
			// If the node is a ZigBee is the double of this time.
			if (node.getXBeeProtocol() == XBeeProtocol.ZIGBEE)
				nodeTime *= 2;
		}

		// Once real node times are available, average them with the latest average.
		if (discoveredTimes.size() > 0) {
			// With measured samples, each call averages them with the stored average and writes
			// the result back, so repeated calls keep pulling it toward the samples. E.g. stored
			// 4000 with samples 2000 and 3000 gives (4000+2000+3000)/3 = 3000. The next call gives
			// (3000+2000+3000)/3 = 2666.
			if (network.getAverageNodeTimeFromLastScan() != 0)
				nodeTime = network.getAverageNodeTimeFromLastScan();
			if (discoveredTimes.size() > 0) {
				for (Long nodeval : discoveredTimes) {
					nodeTime += nodeval;
				}
				nodeTime /= (discoveredTimes.size() + 1);
			}
			network.setAverageNodeTimeFromLastScan(nodeTime);
		}

		NetworkAddon.debugPrint(">> Node time: "+nodeTime);
		return nodeTime;
	}

	/*
	 * Calculates the remaining scan time.
	 */
	private void calculateRemaining() {
		// Remaining time is start + estimated duration - now, floored at 0. E.g. a 30000 ms
		// duration with 12000 ms elapsed leaves 18000.
		long remaining = (network.getScanStarDate()
				+ network.getEstimatedScanDuration()) - System.currentTimeMillis();
		if (remaining < 0)
			remaining = 0;
		synchronized (this) {
			timerRemaining = remaining;
		}
		NetworkAddon.debugPrint(">> Timer remaining: "+remaining);
		network.notifyUpdateScanInformation(remaining);
	}

	/**
	 * Flood estimate: time until the last request, plus one gap per pending node, plus a single
	 * node time, as if node times overlap.
	 */
	private void calculateFloodEstimation (XBeeDevice reportingDevice, int event) {

		// X.- Before all calculation we see what is the 'node' value at that moment to do cumulative operations.
		long estimation = network.getEstimatedScanDuration();
		// Calculate now how much time we have to wait from now to finish a node
		long nodeTime = calculateNodeTime(reportingDevice);
		// get the time when we send the request to a node
		Long timeOfRequest = sentRequestDates.get(reportingDevice.getAddressString());
		long now = System.currentTimeMillis();

		switch (event) {
		// E.g. a request sent 5000 ms after start, 3 nodes still pending, 2 s between nodes and a
		// node time of 8000 give 5000 + 6000 + 8000. This is stored as 20000 with ERROR_MARGIN.
		case SEND_REQUEST:
			// Decrement numbersOfNodes (asking the node we have now).
			// Check if there are nodes to be asked
			if (numberOfNodesToRequest > 0)
				numberOfNodesToRequest--;
			// calculate the estimation again
			if (timeOfRequest == null) // not needed to check, but just to be safe.
				timeOfRequest = now;
			// Estimate total is (scan Date + time between nodes * number of Nodes... + max node time for last Node)
			estimation = (timeOfRequest - network.getScanStarDate())
					+ (numberOfNodesToRequest * (network.getTimeBetweenNodesPreference() * 1000))
					+ nodeTime;
			network.setEstimatedScanDuration(estimation + ERROR_MARGIN);
			NetworkAddon.debugPrint(">> Estimated duration (SEND_REQUEST): "+network.getEstimatedScanDuration());
			break;
		case DISCOVERED:
			numberOfNodesToRequest++;
			// get the estimation without taking the last node... decrement (nodeTime)
			estimation -= nodeTime;
			// so take the date of the last one in the array.
			if (sentRequestDates.size() > 0) {
				// The base is the request time of the most recently inserted address. With no
				// requests yet, the stored duration minus one node time is used instead.
				String key = sentRequestDates.keyAt(sentRequestDates.size() - 1);
				long lastDate = sentRequestDates.get(key);
				estimation = lastDate - network.getScanStarDate();
			}
			// so add this addition for a new node.. if nobody issues SEND_REQUEST, this works for calculation
			estimation += (numberOfNodesToRequest *
					network.getTimeBetweenNodesPreference() * 1000)
					+ nodeTime;
			network.setEstimatedScanDuration(estimation + ERROR_MARGIN);
			NetworkAddon.debugPrint(">> Estimated duration (DISCOVERED): "+network.getEstimatedScanDuration());
			break;
		case FINISHED_REQUEST:
			// Here we have finished a node and have his date.
			estimation = nodeTime;
			// We only consider node time if it was set.
			// If it was NEVER set we assume a NORMAL execution.
			if (timeOfRequest != null) {
				estimation = timeOfRequest;
				// calculate the real time that was used for this node.
				estimation = System.currentTimeMillis() - estimation;
			}
			// Records the measured duration. With no stored request time, the estimated node time
			// is recorded instead.
			discoveredTimes.add(new Long(estimation));
			NetworkAddon.debugPrint(">> Estimated node time: "+estimation);
			// recalculate again the node time (remember that this value will be averaged with all we have)
			nodeTime = calculateNodeTime(reportingDevice);
			// again ... take the last value of the scanned nodes.
			estimation = network.getEstimatedScanDuration() - nodeTime;
			if (sentRequestDates.size() > 0) {
				String key = sentRequestDates.keyAt(sentRequestDates.size() - 1);
				long lastDate = sentRequestDates.get(key);
				estimation = lastDate - network.getScanStarDate();
			}
			// so add this addition for a new node.. if nobody issues SEND_REQUEST, this works for calculation
			estimation += (numberOfNodesToRequest *
					network.getTimeBetweenNodesPreference() * 1000)
					+ nodeTime;
			network.setEstimatedScanDuration(estimation + ERROR_MARGIN);
			NetworkAddon.debugPrint(">> Estimated duration (FINISHED_REQUEST): "+network.getEstimatedScanDuration());
			break;
		}
	}

	/**
	 * Cascade estimate: each pending node costs the gap plus a full node time, one after another.
	 */
	private void calculateCascadeEstimation (XBeeDevice reportingDevice, int event) {

		// X.- Before all calculation we see what is the 'node' value at that moment to do cumulative operations.
		long estimation = network.getEstimatedScanDuration();
		// Calculate now how much time we have to wait from now to finish a node
		long nodeTime = calculateNodeTime(reportingDevice);
		// get the time when we send the request to a node
		Long timeOfRequest = sentRequestDates.get(reportingDevice.getAddressString());
		long now = System.currentTimeMillis();

		switch (event) {
		// E.g. with the same numbers, 5000 + 8000 + 3 * (2000 + 8000) = 43000, stored as 44000.
		case SEND_REQUEST:
			// Decrement numbersOfNodes (asking the node we have now).
			// Check if there are nodes to be asked
			if (numberOfNodesToRequest > 0)
				numberOfNodesToRequest--;
			// calculate the estimation again
			if (timeOfRequest == null) // not needed to check, but just to be safe.
				timeOfRequest = now;
			// Estimate total is (scan Date + time between nodes * number of Nodes... + max node time for last Node)
			estimation = (timeOfRequest - network.getScanStarDate())
					+ nodeTime
					+ (numberOfNodesToRequest *
							(network.getTimeBetweenNodesPreference() * 1000 + nodeTime));
			network.setEstimatedScanDuration(estimation + ERROR_MARGIN);
			NetworkAddon.debugPrint(">> Estimated duration (SEND_REQUEST): "+network.getEstimatedScanDuration());
			break;
		case DISCOVERED:
			numberOfNodesToRequest++;
			// add the time of a new node plus the time between nodes to the previous estimation
			estimation += (nodeTime + (network.getTimeBetweenNodesPreference() * 1000));
			network.setEstimatedScanDuration(estimation + ERROR_MARGIN);
			NetworkAddon.debugPrint(">> Estimated duration (DISCOVERED): "+network.getEstimatedScanDuration());
			break;
		case FINISHED_REQUEST:
			// Here we have finished a node and have his date.
			estimation = nodeTime;
			// We only consider node time if it was set.
			// If it was NEVER set we assume a NORMAL execution.
			if (timeOfRequest != null) {
				// calculate the real time that was used for this node.
				estimation = now - timeOfRequest;
				discoveredTimes.add(new Long(estimation));
				NetworkAddon.debugPrint(">> Estimated node time: "+estimation);
				// recalculate again the node time (remember that this value will be averaged with all we have)
				nodeTime = calculateNodeTime(reportingDevice);
				estimation = (System.currentTimeMillis() - network.getScanStarDate())
						+ (numberOfNodesToRequest *
								(network.getTimeBetweenNodesPreference() * 1000 + nodeTime));
			} else {
				// Without a request time, the estimate is recorded as a sample and the stored
				// duration stays unchanged.
				discoveredTimes.add(new Long(estimation));
				break;
			}
			network.setEstimatedScanDuration(estimation + ERROR_MARGIN);
			NetworkAddon.debugPrint(">> Estimated duration (FINISHED_REQUEST): "+network.getEstimatedScanDuration());
			break;
		}
	}

	/**
	 *
	 * Class to execute when the timer reaches its limit.
	 *
	 */
	class NotificationTask extends TimerTask {

		/*
		 * (non-Javadoc)
		 * @see java.util.TimerTask#run()
		 */
		@Override
		public void run() {
			// Subtracts one second per run, matching DEFAULT_PERIOD. Any other period passed to
			// start makes the countdown drift from real time.
			long remaining;
			synchronized (ScanNetworkTimer.this) {
				timerRemaining -= 1000;
				if (timerRemaining < 0)
					timerRemaining = 0;
				remaining = timerRemaining;
			}
			network.notifyUpdateScanInformation(remaining);
		}
	}
	/**
	 * Serialized. And this here because Hashtable do not provide 'ordering' operations
	 */
	@SuppressWarnings("javadoc")
	public class OrderedHashtable<K,V> extends Hashtable<K,V> {

		private static final long serialVersionUID = 3740650271024545933L;

		private Vector<K> orderedKeys;

		/**
		 * Unlike an ordinary hashtable, instances of the
		 * OrderedHashtable are maintained in a key insertion order.
		 * (the natural order is ignored).
		 */
		public OrderedHashtable(){
			super();
			orderedKeys = new Vector<K>();
		}

		public OrderedHashtable(int itemCount){
			super(itemCount);
			orderedKeys = new Vector<K>(itemCount);
		}


		/* (non-Javadoc)
		 * @see java.util.Hashtable#clear()
		 */
		@Override
		public void clear() {
			orderedKeys.removeAllElements();
			super.clear();
		}


		public V elementAt(int i){
			return get(keyAt(i));
		}

		@Override
		public Enumeration<V> elements(){
			Vector<V> ov = new Vector<V>();
			for(int i=0;i<size();i++)
				ov.addElement(elementAt(i));
			return ov.elements();
		}

		public int indexOfKey(K key){
			return orderedKeys.indexOf(key);
		}

		/**
		 * Returns keys in insertion order. An index outside 0 to size-1 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public K keyAt(int n){
			return orderedKeys.elementAt(n);
		}

		@Override
		public Enumeration<K> keys(){
			return orderedKeys.elements();
		}

		@SuppressWarnings("unchecked")
		@Override
		public V put(K key, V item){
			// Null keys are rejected before either structure changes.
			if (key == null)
				throw new NullPointerException();
			Object op;
			op = super.put(key, item);
			// The table only grows for a new key, so replacing a value keeps the key's first
			// position and never duplicates it.
			if (super.size() > orderedKeys.size())
				orderedKeys.addElement(key);
			return (V)op;
		}

		@Override
		public V remove(Object key){
			// Keeps orderedKeys and the table in step.
			orderedKeys.removeElement(key);
			return super.remove(key);
		}

		public void removeAt(int n){
			// remove() already drops the key from the ordered list
			remove(keyAt(n));
		}

		@Override
		@SuppressWarnings("rawtypes")
		public String toString(){

			StringBuffer sb = new StringBuffer();
			sb.append("[");
			Enumeration e = keys();

			while (e.hasMoreElements()) {
				Object key=e.nextElement();
				sb.append(key.toString());
				sb.append(" => ");
				sb.append(get(key).toString());
				if (e.hasMoreElements()) {
					sb.append(", ");
				}
			}

			sb.append("]");
			return sb.toString();
		}
	}
}
