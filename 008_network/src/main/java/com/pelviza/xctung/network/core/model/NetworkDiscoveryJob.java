package com.pelviza.xctung.network.core.model;

import com.pelviza.xbee.NodeDiscovery;
import com.pelviza.xbee.Route;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeTransmitStatus;
import com.pelviza.xctung.network.NetworkAddon;
import com.pelviza.xctung.network.core.INetworkOperationProgressListener;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

/**
 * Eclipse job that scans the network of one local device, scan after scan, and acts as the
 * listener for every per-device NodeDiscovery it starts. Devices to query wait in nodesQueue, and
 * their addresses stay in activeProcesses until their discovery reports an error or finishes.
 */
public class NetworkDiscoveryJob extends Job implements NodeDiscovery.INodeDiscoveryListener {
	
	public final static String PROCESS_ID_NETWORK_DISCOVERY 					= "NETWORK_DISCOVERY";
	public final static String GETTING_INFO_STATUS								= "Getting information";
	public final static String INITIALIZING_STATUS								= "Initializing scan";
	public final static String SCANNING_STATUS									= "Scanning";
	public final static String WAITING_STATUS									= "Waiting for next scan";
	public final static String STOPPED_STATUS									= "Stopped";
	/**
	 * Both waits are in seconds and are multiplied by 1000 where they are used.
	 */
	protected static final int TIME_TO_SLEEP_FOR_NEW_NODES_IN_FIFO = 1;           // Waiting one second
	protected static final int TIME_TO_SLEEP_WHILE_FINISH_PREVIOUS_PROCESS = 1;   // Waiting one second
	protected final static String DISCOVERING_NETWORK_JOB 						= "Discovering network of {0}";
	protected final static String INITIALIZING_NETWORK_TASK 					= "Initializing network..."; //$NON-NLS-1$
	protected final static String INITIALIZING_NETWORK_SCAN_TASK 				= "Starting scan {0}..."; //$NON-NLS-1$
	protected final static String GENERATING_NETWORK_TASK 						= "Generating network (scan {0})..."; //$NON-NLS-1$
	protected final static String FINISHING_NETWORK_SCAN_TASK 					= "Finishing scan {0}..."; //$NON-NLS-1$
	protected final static String STOPPING_NETWORK_DISCOVERY_TASK				= "Stopping network discovery"; //$NON-NLS-1$
	protected final static String ERROR_CONNECT 								= "Error connecting with device {0}";
	protected final static String ERROR_INITIALIZATION 							= "Error while initializing network: Cannot add local device {0} to the network";
	protected final static String ERROR_GETTING_NETWORK_INFO 					= "Error getting network information ({1}): {0}";
	protected final static String ERROR_DISCOVER 								= "Error discovering neighbors of {0}:" + System.getProperty("line.separator") + System.getProperty("line.separator") + "{1}";
	protected final static String ERROR_NOT_JOINED_TO_NETWORK 					= "The device {0} is not joined to network.";
	protected final static String ERROR_LOCAL_ADDRESS_NOT_FOUND 				= "Cannot find the the local device {0} address." +	System.getProperty("line.separator") +
																					System.getProperty("line.separator") +
																					"Remove it from the Radio Modules list on the left and add it again.";
	public final static Object FAMILY 											= new Object();
	protected Network network;
	protected Node localNode;
	protected int timeout;
	protected Vector<String> activeProcesses									= new Vector<String>();
	protected LinkedBlockingQueue<XBeeDevice> nodesQueue						= new LinkedBlockingQueue<XBeeDevice>();
	/**
	 * Keyed by address string. Entries are removed only by the discovery callbacks, and
	 * discoveryDone waits for that removal.
	 */
	private Hashtable<String, NodeDiscovery> neighborFinder						= new Hashtable<String, NodeDiscovery>(0);
	private final MutexRule rule;
	IProgressMonitor monitor;
	private volatile boolean running;
	private String scanStatus;
	private long lastRequestSentDate											= 0;
	protected ScanNetworkTimer scanNetworkTimer;
	private INetworkOperationProgressListener progressListener;
	IJobChangeListener jobListener 												= new IJobChangeListener() {
		
		// don't need to react to other events
		public void sleeping( IJobChangeEvent event ) {}
		
		// don't need to react to other events
		public void scheduled( IJobChangeEvent event ) {}
		
		public void running( IJobChangeEvent event ) {
			discoveryRunning( event );
		}
		
		// stop the pending discoveries and clear the process tables
		public void done( IJobChangeEvent event ) {
			discoveryDone( event );
		}
		
		// don't need to react to other events
		public void awake( IJobChangeEvent event ) {}
		
		// don't need to react to other events
		public void aboutToRun( IJobChangeEvent event ) {}
		
	};
	
	/**
	 * Two jobs conflict only when they hold the very same device instance (reference equality) and
	 * an equal description. Jobs built for one device with the same name therefore never run at
	 * the same time.
	 */
	static class MutexRule implements ISchedulingRule {
		XBeeDevice device;
		String description;
		
		public MutexRule( XBeeDevice device, String description ) {
			this.device = device;
			this.description = description;
		}
		
		public boolean isConflicting( ISchedulingRule rule ) {
			if( !(rule instanceof MutexRule) )
				return false;
			if( ((MutexRule)rule).device == device && ((MutexRule)rule).description.equals( description )) {
				return true;
			} else
				return false;
		}
		
		public boolean contains( ISchedulingRule rule ) {
			if( rule == this )
				return true;
			else
				return false;
		}
	}
	
	public NetworkDiscoveryJob( Network network, int timeout ) {
		super( NLS.bind(DISCOVERING_NETWORK_JOB, network.getLocalDevice().getAddressString()));
		this.network				= network;
		this.timeout 				= timeout;
		progressListener			= network.getProgressListener();
		running						= false;
		// The job name is the description, so the rule ties conflicts to the local device's
		// address text as well.
		rule 						= new MutexRule( network.getLocalDevice(), getName() );
		scanNetworkTimer 			= new ScanNetworkTimer( network );
		scanStatus 					= STOPPED_STATUS;
		setRule( rule );
		setPriority( Job.LONG );
		setUser( false );
		setSystem( false );
		addJobChangeListener( jobListener );
	}
	
	protected XBeeDevice getLocalDevice(){
		return network.getLocalDevice();
	}
	
	protected Node getLocalNode(){
		return localNode;
	}
	
	protected IStatus connect( XBeeDevice localDevice ) {
		try{
			XBeeAddon.getXBeeConnectionsManager().connectDevice( localDevice, PROCESS_ID_NETWORK_DISCOVERY );
		} catch ( Exception e ) {
			if( NetworkAddon.isDebugging() ){
				e.printStackTrace();
			}
			return new Status( IStatus.ERROR, "com.pelviza.xctung.network", NLS.bind(ERROR_CONNECT, e.getMessage() ));
		}
		return Status.OK_STATUS;
	}

	protected void disconnect( XBeeDevice localDevice ) {
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice( localDevice, PROCESS_ID_NETWORK_DISCOVERY );
	}
	
	protected void discoveryRunning( IJobChangeEvent event ) {
		// Do nothing.
	}

	protected void discoveryDone( IJobChangeEvent event ) {

		// From here on getDiscoveryMonitor() returns null, so a later stop() only cancels the job
		// and no longer flags a monitor.
		monitor = null;

		// stop every active discovery and wait until it has been removed from the table
		if( neighborFinder.size() > 0 ) {

			// Iterate over a copy, because the discovery callbacks remove entries from
			// activeProcesses while this loop runs. Only finders whose key is still in
			// activeProcesses are stopped; the clear() below drops the rest without stopping them.
			Vector<String> discoveryKeys = new Vector<String>(activeProcesses);

			Iterator<String> it = discoveryKeys.iterator();
			while( it.hasNext() ) {
				String key = it.next();
				NodeDiscovery nd = neighborFinder.get(key);
				if( nd == null )
					continue;

				nd.stop();
				// There is no timeout here: the loop ends only when discoveryError or
				// discoveryFinished removes this key after stop().
				while( neighborFinder.containsKey(key) ) {
					try { Thread.sleep(100); } catch( InterruptedException e ) {}
				}
			}
		}

		neighborFinder.clear();
		activeProcesses.clear();
		disconnect( getLocalDevice() );
		if( scanNetworkTimer != null  )
			scanNetworkTimer.cancel( true );
		scanStatus = STOPPED_STATUS;
		network.notifyUpdateNetworkStatus(scanStatus);
		running = false;
	}
	
	@Override
	protected void canceling() {
		super.canceling();
	}
	
	protected String getDeviceID( XBeeDevice device ){
		// Gives "{NI(address)}" with the node identifier and the address string.
		return "{" + device.getNodeIdentifier() + "(" + device.getAddressString() + ")}";
	}

	protected String getNodeID( Node node ){
		return getDeviceID( node.getXBeeDevice() );
	}

	IProgressMonitor getDiscoveryMonitor() {
		return monitor;
	}
	
	public boolean isRunning() {
		// The running flag is set in run() and cleared at the end of discoveryDone(), once the
		// device is let go; the job's state is already NONE while discoveryDone() runs.
		if( !running ) {
			return false;
		} else {
			return true;
		}
	}
	
	String getScanStatus() {
		return scanStatus;
	}
	
	long getScanRemainingTime() {
		if( scanNetworkTimer == null )
			return 0;
		
		return scanNetworkTimer.getScanRemainingTime();
	}
	
	/**
	 * Stops the discovery ignoring the listener and just canceling the job.
	 * 
	 * @return
	 * A boolean indicating whether the discovery was stopped or not.
	 * 
	 * @see NetworkDiscoveryJob#stop(boolean)
	 * 
	 **/
	private boolean stop() {
		
		if( getState() != Job.NONE ) {
			
			// this will call the canceling method
			boolean cancel = cancel();
			
			// set the discovery monitor so the remaining loops can check the canceled state
			IProgressMonitor discoveryMonitor = getDiscoveryMonitor();
			// The waitTime and isCanceled loops poll this monitor, so flagging it lets the running
			// scan leave within about 250 ms.
			if( discoveryMonitor != null )
				discoveryMonitor.setCanceled( true );
			
			if( cancel )
				return true;
			
			// wait for the job to finish
			try {
				join();
			} catch( InterruptedException e ) {
				if( NetworkAddon.isDebugging() ) {
					e.printStackTrace();
				}
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Stops the whole discovery process.
	 * 
	 * @return
	 * A boolean indicating whether the discovery was stopped or not.
	 * 
	 **/
	public boolean stop( boolean withProgress ) {
		
		if( !withProgress ) {
			// just stop the job directly
			return stop();
		} else {
			// canceling through the listener
			return progressListener.stopDiscovery(this, STOPPING_NETWORK_DISCOVERY_TASK, false);
		}
	}

	/**
	 * Stops the whole discovery process, reporting the stop task to the progress listener.
	 * 
	 * @return
	 * A boolean indicating whether the discovery was stopped or not.
	 * 
	 **/
	public boolean stopProgress(){
		progressListener.beginTask("Stopping network discovery for " + getDeviceID(getLocalDevice()), IProgressMonitor.UNKNOWN);
		return stop();
	}
	
	public boolean belongsTo( Object family ) {
		if( family == FAMILY )
			return true;
		else
			return false;
	}

	public void deviceDiscovered(XBeeDevice device, XBeeDevice neighbor) {
		Node node = network.getNode(device);
		node.setReachable(true);

		// A report of the device itself only confirms that the device is reachable; no neighbor or
		// connection is recorded.
		if (neighbor.equals(device))
			return;

		NetworkAddon.debugPrint("     o Discovered neighbor of " + getDeviceID( device ) + ": " + getDeviceID( neighbor ));
		// addNode returns null when the neighbor was already added during this scan; the existing
		// node is then looked up, so the connection links to the real node.
		Node nNode = network.addNode(neighbor, device);

		// If the neighbor has already been added during this scan,
		// connections with it must be added using its real node.
		if (nNode == null) {
			nNode = network.getNode(neighbor);
			NetworkAddon.debugPrint("       - NODE already in network in this scan (scan: " + nNode.getScanCounter() + ") "+ getDeviceID( neighbor ));
		} else {
			NetworkAddon.debugPrint("       - Added to network (scan: " + nNode.getScanCounter() + ")");
			nodesQueue.add(neighbor);
		}

		Connection conn = new Connection(node, nNode, -9999, -9999, Route.RouteStatus.ACTIVE, Route.RouteStatus.ACTIVE);
		// add the connection to the network without notifying about it yet
		if( network.addConnection(conn, false))
			NetworkAddon.debugPrint("       - Added connection: " + getDeviceID( device ) + " >>> " + getDeviceID( neighbor ));
		else
			NetworkAddon.debugPrint("       - CONNECTION already in network in this scan (scan: " + nNode.getScanCounter() + ") " + getDeviceID( device ) + " >>> " + getDeviceID( neighbor ));
		
		nNode.setReachable(true);

		// throw a single event to update the new connections
		network.notifyNetworkChanged(nNode, true);
	}
	
	public void discoveryError(XBeeDevice device, String error) {
		processDiscoveryError(device, error);
		// Removed only after the error has been processed, so discoveryDone keeps waiting until
		// then.
		neighborFinder.remove(device.getAddressString());
		
		// update the timeout for this response
		scanNetworkTimer.reCalculateScanTime( device, 2 );
	}

	public void discoveryFinished(XBeeDevice device) {
		
		// if the remote devices should be initialized do it
		if(NetworkAddon.getNetworkPreferences().getInitializeRemoteNodesPreference()) {
			
			// Every node is initialized and notified each time any single device's discovery
			// finishes. Initialization failures are ignored.
			Iterator<Node> nodes = network.getNodeList().iterator();
			while(nodes.hasNext()) {
				Node node = nodes.next();
				
				try {
					if (!node.getXBeeDevice().isInitialized())
						node.getXBeeDevice().initializeParameters();
				} catch (Exception e) {
					// do nothing its not crucial
				}
				network.notifyNetworkChanged(node, true);
			}
		}
		
		processDiscoveryFinished(device);
		neighborFinder.remove(device.getAddressString());
		
		// update the timeout for this response
		scanNetworkTimer.reCalculateScanTime( device, 2 );
	}
	
	protected void processDiscoveryError(XBeeDevice device, String error) {
		Node node = network.getNode(device);

		// remove the node connections
		purgeNodeConnections( node, false );

		NetworkAddon.debugPrint("[***** ERROR] During scanning neighbors of " + getDeviceID( device ));
		NetworkAddon.debugPrint("        " + error);
		activeProcesses.remove(device.getAddressString());
		processSpecialErrors(device, error);
	}
	
	protected void processDiscoveryFinished(XBeeDevice device) {
		Node node = network.getNode(device);

		// remove the node connections
		purgeNodeConnections( node, false );

		// The count is printed before the removal below, so one is subtracted for this device,
		// with 0 as the floor.
		NetworkAddon.debugPrint("[!!!] Process finishes for " + getDeviceID( device ) + " - Remaining: " + (activeProcesses.size() == 0 ? activeProcesses.size() : activeProcesses.size() - 1));
		activeProcesses.remove(device.getAddressString());
	}
	
	protected void processSpecialErrors(XBeeDevice device, String error) {
		// The errors are recognized only by the end of the message, matched against the
		// transmit-status descriptions.
		if (error.endsWith(XBeeTransmitStatus.NOT_JOINED_NETWORK.getDescription()) || error.endsWith(XBeeTransmitStatus.ADDRESS_NOT_FOUND.getDescription())) {
			Node node = network.getNode(device);
			if(node != null) {		
				// When the failing device is the local one, the whole discovery is stopped.
				if(network.getLocalDevice().getAddressString().equals(node.getAddress())) {
					// if the local device is not reachable no network exist so stop the discovery
					stop();
					
					// show the error only outside XBee Studio derived products
					if( !XBeeAddon.isXBeeStudioDerived() ) {
						XBeeAddon.openError( NLS.bind(DISCOVERING_NETWORK_JOB, device.getAddressString()), NLS.bind(ERROR_DISCOVER, device.getAddressString(), NLS.bind(ERROR_LOCAL_ADDRESS_NOT_FOUND, device.getAddressString())) );
					}
				}
				NetworkAddon.debugPrint("     o [***] Not reachable device " + getDeviceID( device ) + " -> ERROR: " + error );
				
				// check the nodes that are not reachable because of this failed node
				findNotReachableNodes(node);
			}
		}

	}

	protected IStatus run(IProgressMonitor monitor) {
		
		running = true;

		// store the discovery monitor so the method can be stop at any time
		this.monitor = monitor;
		
		IStatus status = initDiscovery(network, nodesQueue, monitor);
		if (!status.isOK())
			return status;
		
		int numberOfScans = NetworkAddon.getNetworkPreferences().getStopAtScanPreference();
		// A limit of 0 means scan without end. The limit is read again after every scan, so a
		// changed preference takes effect at the next check.
		while(numberOfScans == 0 || network.getScanCounter() < numberOfScans) {
			// The wait between scans is skipped before the first scan.
			if (network.getScanCounter() > 0) {
				// Wait before starting next scan
				scanStatus = WAITING_STATUS;
				network.notifyUpdateNetworkStatus(scanStatus);
				
				int seconds = NetworkAddon.getNetworkPreferences().getTimeBetweenScansPreference();
				NetworkAddon.debugPrint("\n [*] Waiting " + seconds + " seconds to start next scan");
				status = waitTime(seconds * 1000, monitor);
				// The timer is cancelled without forcing, after the wait; initScan sets it up and
				// starts it again.
				scanNetworkTimer.cancel( false ); // clean up the timer since we won't need it for a while
				if (!status.isOK())
					return status;
			}

			initScan(network);
			if (isCanceled(monitor))
				return Status.CANCEL_STATUS;
			
			try {
				status = discoverNetwork(nodesQueue, activeProcesses, monitor);
				if (!status.isOK())
					return status;
				
				// Nodes and connections not refreshed in this scan are purged only after the scan
				// completes. After an InterruptedException the purge is skipped and the next scan
				// starts.
				purgeNetwork(network, false);
			} catch (InterruptedException e) {
				// InterruptedException means that the process has been aborted
				// so don't throw it up.
				if (NetworkAddon.isDebugging())
					e.printStackTrace();
			}
			numberOfScans = NetworkAddon.getNetworkPreferences().getStopAtScanPreference();
		}
		return status;
	}
	
	protected IStatus initDiscovery(Network network, LinkedBlockingQueue<XBeeDevice> nodes, IProgressMonitor monitor) {
		monitor.beginTask(getName(), IProgressMonitor.UNKNOWN);
		monitor.subTask(INITIALIZING_NETWORK_TASK);
		scanStatus = GETTING_INFO_STATUS;
		network.notifyUpdateNetworkStatus(scanStatus);

		boolean clearFlag = NetworkAddon.getNetworkPreferences().getClearBeforeStartPreference();
		
		// When the network is cleared before starting, the stored network is not kept and the
		// purge below is forced.
		network.initialize(!clearFlag);
		nodes.clear();
		
		purgeNetwork( network, clearFlag );

		// get the local node from the stored or imported network (so it can have status/connections stored from other scans)
		localNode = network.getNode(getLocalDevice());
		if (localNode == null) {
			localNode = network.addNode(getLocalDevice());
		}
		if (localNode == null){
			return new Status( IStatus.ERROR, "com.pelviza.xctung.network", NLS.bind(ERROR_INITIALIZATION, getLocalDevice().getAddressString()));
		}
		
		// fire an event to write the local node in the network graph
		network.notifyNetworkChanged(localNode, true);

		// A failed connect does not stop the parameter read below; its status is returned
		// afterwards and ends run().
		IStatus status = connect( getLocalDevice() );

		// local device parameters update
		updateNetworkInformation();

		return status;
	}

	protected void initScan( Network network ) {
		// initialize the scan
		scanStatus = INITIALIZING_STATUS;
		network.notifyUpdateNetworkStatus(scanStatus);
		scanNetworkTimer.initialize();
		// The local node's scan counter is raised together with the network's, so it always counts
		// as reached in this scan; findNotReachableNodes compares these counters.
		network.incrementScanCounter();
		getLocalNode().incrementScanCounter();
		monitor.subTask(NLS.bind(INITIALIZING_NETWORK_SCAN_TASK, network.getScanCounter()));
		network.notifyNetworkChanged( localNode, true );
		// With 0 the elapsed time is the whole clock value, so the first remote request of a scan
		// goes out without any delay.
		lastRequestSentDate = 0;
		// Starts with no delay and repeats every 1000 ms.
		scanNetworkTimer.start( 0, 1000);
		NetworkAddon.debugPrint("\n\n================================");
		NetworkAddon.debugPrint("  " + network.getScanCounter() + " network scan");
		NetworkAddon.debugPrint("       PAN ID: " + network.getPanId() + ", CHANNEL: " + network.getChannel());
		NetworkAddon.debugPrint("       Mode: " + network.getDiscoveryModePreference());
		NetworkAddon.debugPrint("       Stop after scan: " + NetworkAddon.getNetworkPreferences().getStopAtScanPreference());
		NetworkAddon.debugPrint("       Timeout/node: " + network.getDiscoveryTimeoutPreference());
		NetworkAddon.debugPrint("================================");
	}

	protected void updateNetworkInformation() {
		String panID = readDeviceParameter(getLocalDevice(), "ID");
		network.setPanId(panID);

		String channelID = readDeviceParameter(getLocalDevice(), "CH");
		network.setChannel(channelID);
		
		network.notifyUpdateNetworkInformation();
	}
	
	protected IStatus discoverNetwork( LinkedBlockingQueue<XBeeDevice> nodes, Vector<String> activeProcesses, IProgressMonitor monitor ) throws InterruptedException {
		IStatus status = Status.OK_STATUS;

		monitor.subTask(NLS.bind(GENERATING_NETWORK_TASK, network.getScanCounter()));
		scanStatus = SCANNING_STATUS;
		network.notifyUpdateNetworkStatus(scanStatus);
		// The local device seeds the queue; the scan ends only when the queue is empty and no
		// discovery is still active.
		nodes.put(getLocalDevice());
		while (true) {
			// Neighbors are still being reported, so poll once a second rather than ending the
			// scan.
			if (nodes.isEmpty() && activeProcesses.size() > 0) {
				NetworkAddon.debugPrint("\n [*] Waiting for devices to request or finishing active processes (" + activeProcesses.size() + ")");
				if (NetworkAddon.isDebugging()) {
					for (int i = 0; i < activeProcesses.size(); i++) {
						NetworkAddon.debugPrint("     Waiting for " + activeProcesses.get(i));
					}
				}
				
				// Wait for other devices to make request
				status = waitTime(TIME_TO_SLEEP_FOR_NEW_NODES_IN_FIFO * 1000, monitor);
				if (!status.isOK())
					return status;
		
				continue;
			}

			while (!nodes.isEmpty()) {
				// Take the next device and discover his neighbors
				status = discoverNextNodeNeighbors(nodes, activeProcesses, monitor);
				
				// if the discovery was canceled no need to continue with the rest of the job
				if( status.getSeverity() == IStatus.CANCEL ) {
					return status; 
				}
				
				// sequential mode: wait for the active processes to finish before the next request
				if (network.getDiscoveryModePreference() == 1)
					while (activeProcesses.size() > 0) {
						status = waitTime(TIME_TO_SLEEP_WHILE_FINISH_PREVIOUS_PROCESS * 1000, monitor);
						if (!status.isOK())
							return status;
					}
			}

			if (activeProcesses.size() <= 0)
				break;					
		}

		return status;
	}

	protected IStatus discoverNextNodeNeighbors(LinkedBlockingQueue<XBeeDevice> nodes, Vector<String> activeProcesses, IProgressMonitor monitor) throws InterruptedException {
		IStatus status = Status.OK_STATUS;

		// Blocks until a device is available. The caller enters only with a non-empty queue.
		XBeeDevice nextNode = nodes.take();
		if (isCanceled(monitor))
			return Status.CANCEL_STATUS;

		if (!nextNode.equals(getLocalDevice())){
			// The local device is requested without delay. In mode 1 the full delay is waited.
			// Otherwise only the rest of it is waited: with 5 s between nodes and the last request
			// sent 2 s ago, this waits 3000 ms. A negative result means no wait.
			long timeToSleepBeforeNextRequest = network.getTimeBetweenNodesPreference() * 1000;
			if (network.getDiscoveryModePreference() != 1)
				timeToSleepBeforeNextRequest = network.getTimeBetweenNodesPreference() * 1000 - (System.currentTimeMillis() - lastRequestSentDate);
			
			NetworkAddon.debugPrint("\n [*] Waiting " + (timeToSleepBeforeNextRequest>0?timeToSleepBeforeNextRequest/(double)1000:0) + " before sending next request to " + getDeviceID( nextNode ));
			status = waitTime(timeToSleepBeforeNextRequest, monitor);
			if (!status.isOK())
				return status;
		}
		if (!activeProcesses.contains(nextNode.getAddressString())) {
			NetworkAddon.debugPrint("\n [*] Discovering neighbors of " + getDeviceID( nextNode ));
			lastRequestSentDate = System.currentTimeMillis();
			scanNetworkTimer.storeSentRequest( nextNode, lastRequestSentDate );
			
			// the request has been sent then waiting for the process to finish (update the timeout to wait for a response)
			scanNetworkTimer.reCalculateScanTime( nextNode, 0 );
			
			return this.discoverNeighbors(nextNode, activeProcesses, timeout);
		} else {
			NetworkAddon.debugPrint("\n [*] Previous request for " + getDeviceID( nextNode ) + " did not finish...");
			// A device whose earlier request is still active goes back to the tail of the queue
			// instead of getting a second request.
			nodes.add(nextNode);
		}

		return status;
	}
	
	protected IStatus discoverNeighbors(XBeeDevice device, Vector<String> activeProcesses, int timeout) {

		try {
			NetworkAddon.debugPrint("   [o] Calling NETWORK DISCOVERY for node " + getDeviceID( device ));
			// The timeout is in seconds and is converted to milliseconds.
			NodeDiscovery nd = new NodeDiscovery(device, 2, false, timeout * 1000);
			// The device is registered as active before discoverDevices is called; when it
			// throws, the registration is removed and the error status ends the scan.
			activeProcesses.add(device.getAddressString());
			neighborFinder.put(device.getAddressString(), nd);
			nd.discoverDevices(this);
		} catch ( XBeeException e ) {
			activeProcesses.remove(device.getAddressString());
			neighborFinder.remove(device.getAddressString());
			if (NetworkAddon.isDebugging()){
				NetworkAddon.debugPrint("[***** ERROR] While discovering neighbors of " + getDeviceID( device ) + ": " + e.getMessage());
				e.printStackTrace();
			}
			return new Status( IStatus.ERROR, "com.pelviza.xctung.network", NLS.bind(ERROR_DISCOVER, getDeviceID( device ), e.getMessage()) );
		}
		return Status.OK_STATUS;
	}
	

	
	/**
	 * Removes from the network the nodes and connections purged by the network
	 * and notifies the removal in a single event.
	 * 
	 * @param network
	 * 
	 * @param forceRemove
	 */
	protected void purgeNetwork( Network network, boolean forceRemove ) {

		// This uses the monitor field, not a parameter.
		monitor.subTask(NLS.bind(FINISHING_NETWORK_SCAN_TASK, network.getScanCounter()));
		
		ArrayList<Node> removedNodes = network.purgeNodes(forceRemove);
		ArrayList<Connection> removedConnections = network.purgeConnections(forceRemove);

		// One false flag per removed node, kept parallel to removedNodes for the single
		// notification.
		ArrayList<Boolean> interruptList = new ArrayList<Boolean>(removedNodes.size());
		for( int i = 0; i < removedNodes.size(); i++ )
			interruptList.add( new Boolean(false) );

		// throw a single event to remove all the purged elements
		network.notifyNetworkChanged( removedNodes, interruptList );

		if (NetworkAddon.isDebugging()) {
			NetworkAddon.debugPrint("\n [*] Purging network...");
			for(Node node : removedNodes) {
				NetworkAddon.debugPrint("     o Removed device: " + getDeviceID( node.getXBeeDevice() ));
			}
			for(Connection conn : removedConnections) {
				NetworkAddon.debugPrint("     o Removed connection: " + conn.toString());
			}
		}
	}

	/**
	 * Removes the connections of the given node purged by the network.
	 * 
	 * @param node
	 * 
	 * @param forceRemove
	 */
	protected ArrayList<Connection> purgeNodeConnections( Node node, boolean forceRemove ) {

		// Returns null for a null node, and nothing is notified.
		if( node == null )
			return null;
		
		ArrayList<Connection> connections = network.purgeNodeConnections( node, forceRemove );

		// Notify the right nodes that some connection has been removed
		network.notifyNetworkChanged(node, true);
		
		if (NetworkAddon.isDebugging()) {
			NetworkAddon.debugPrint("\n [*] Purging node connections of " + getDeviceID( node.getXBeeDevice() ));
			if (connections != null) {
				for(Connection conn : connections) {
					NetworkAddon.debugPrint("     o Removed connection: " + conn.toString());
				}
			}
		}

		return connections;
	}
	
	/**
	 * This method checks the network to find out if this device is necessary to reach any other node.
	 * 
	 * @param node The node that wasn't able to perform the neighbor discovery.
	 */
	protected void findNotReachableNodes(Node node) {
		/*
		 *  this will handle the cases when there are node with only one connection
		 */
		ArrayList<Node> unreachable = new ArrayList<Node>(0);
		ArrayList<Boolean> interruptList = new ArrayList<Boolean>(0);
		unreachable.add( node );

		// Besides the failed node itself, a neighbor is flagged only when it was not reached in
		// this scan and has at most one connection, counting both outgoing and incoming.
		for (Connection conn : node.getConnections()) {
			if(conn.getDestination() == null)
				continue;
			Node nConn = conn.getDestination();
			// only flag the node if it was not possible to reach it on this scan
			if( nConn.getScanCounter() != network.getScanCounter() ) {
				// find the amount of connections this node has
				int amountOfConnections = nConn.getConnections().size() + nConn.getConnectedTo().size();
				if( amountOfConnections <= 1 ) {
					unreachable.add( nConn );
                }
            }
		}

		for(Node unreachableNode : unreachable) {
			unreachableNode.setReachable(false);
			// One true flag per unreachable node, parallel to the unreachable list.
			interruptList.add( new Boolean(true) );
		}

		network.notifyNetworkChanged( unreachable, interruptList );
	}
	
	protected IStatus waitTime(long millis, IProgressMonitor monitor) {
		// Zero or negative waits return at once.
		if (millis <= 0)
			return Status.OK_STATUS;
		
		long endTime = System.currentTimeMillis() + millis;
		
		while (true) {
			try {
				// sleep for 250 ms and then check if the thread is set to canceled
				Thread.sleep( 250 );
			} catch( InterruptedException ex ) {
			}
			
			if (isCanceled(monitor)){
				return Status.CANCEL_STATUS;
			}
			
			if (System.currentTimeMillis() >= endTime)
				break;
		}
		return Status.OK_STATUS;
	}
	
	protected boolean isCanceled(IProgressMonitor monitor) {
		if (monitor.isCanceled()) {
			NetworkAddon.debugPrint("[***] Discovery canceled.");
			return true;
		}
		return false;
	}

	protected String readDeviceParameter(XBeeDevice xbeeDevice, String parameterName) {
		String paramValue = null;
		try {
			paramValue = XBeeConfiguration.readParameter(xbeeDevice, parameterName, progressListener );
		} catch (Exception e) {
			if (NetworkAddon.isDebugging()){
				NetworkAddon.debugPrint("[***** ERROR] While getting network information (" + getDeviceID( xbeeDevice ) + "): " + e.getMessage());
				e.printStackTrace();
			}
		}
		if (paramValue != null) {
			// Strips leading zeros but keeps the last character: "0003" becomes "3" and "000"
			// becomes "0". A failed read gives "?".
			while (paramValue.startsWith("0") && paramValue.length() > 1)
				paramValue = paramValue.substring(1);
		} else
			paramValue = "?";

		return paramValue;
	}

}
