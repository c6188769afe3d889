/*
 * Searches serial ports for XBee devices by running one search task per port on a thread pool,
 * each handing its port and the candidate serial settings to XBee.getXBeeDevice. The constructors
 * turn single values or label strings into int arrays of settings. startDiscoveryProcess moves
 * preferred values to the front of each array, blocks until every port task ends, then returns the
 * collected devices; the asynchronous overload runs it on its own thread and reports through an
 * IDeviceDiscoveryListener. The volatile running flag, cleared by stopProcess, makes tasks drop
 * devices and errors that arrive after a stop. checkBypass separately probes only the first port
 * with a DeviceRecoverer.
 */
package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.models.port.Parity;
import com.pelviza.xctung.xbee.models.serial.Baudrate;
import com.pelviza.xctung.xbee.models.serial.DataBits;
import com.pelviza.xctung.xbee.models.serial.FlowControl;
import com.pelviza.xctung.xbee.models.serial.StopBits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class XBeeDeviceDiscovery {

	/**
	 * This interface defines the necessary methods to communicate
	 * the discovered devices or the errors while discovering devices.
	 */
	public interface IDeviceDiscoveryListener {

		/**
		 * Called for each device found.
		 * 
		 * @param device The discovered device.
		 */
		public void deviceDiscovered(XBeeDevice device);

		/**
		 * Called once, from the thread that ran the discovery, after every port task has ended,
		 * whether or not a device was found or the search was stopped.
		 */
		public void discoveryFinished();

		/**
		 * checkBypass also reports its recovery error through this method.
		 * 
		 * @param error The error message.
		 */
		public void discoveryError(String error);
	}
	
	/**
	 * Placeholder in ERROR_DISCOVER that is replaced by the port name; for port COM3 the message
	 * becomes "Could not find any device in port COM3 > " followed by the exception or recoverer
	 * message.
	 */
	private static final String TAG_PORT = "%%PORT%%";
	private static final String ERROR_DISCOVER = //$NON-NLS-1$
			"Could not find any device in port " + TAG_PORT + " > ";
	
	public static final int SECOND = 1000;
	public static final String ND_TIMEOUT_SETTNG = "NT"; //$NON-NLS-1$
	
	/**
	 * Volatile because the port task threads read running, and other threads poll isRunning and
	 * hasFinished while a discovery runs.
	 */
	private volatile boolean finished = false;
	private volatile boolean running = false;
	/**
	 * Set only by the two single-port constructors; the list and array constructors leave it
	 * false.
	 */
	private boolean isProgrammable = false;
	
	/**
	 * Candidate settings in the order given; sorting at discovery start works on returned arrays
	 * and leaves these fields as they were.
	 */
	private ArrayList<String> portsArray;
	private int[] baudRatesInt;
	private int[] dataBitsInt;
	private int[] paritiesInt;
	private int[] stopBitsInt;
	private int[] flowControlsInt;

	private IOperationProgressListener listener;
	
	public XBeeDeviceDiscovery(
			String port, 
			String baud, 
			String dataBits, 
			String parity, 
			String stopBits, 
			String flowControl, 
			boolean isProgrammable, 
			IOperationProgressListener listener) {
		// Each string becomes a one-element list and goes through the translate methods, so a
		// label that matches no known value yields an empty array for that setting.
		this(				
				new ArrayList<String>(Collections.singletonList(port)),
				new ArrayList<String>(Collections.singletonList(baud)),
				new ArrayList<String>(Collections.singletonList(dataBits)),
				new ArrayList<String>(Collections.singletonList(parity)),
				new ArrayList<String>(Collections.singletonList(stopBits)),
				new ArrayList<String>(Collections.singletonList(flowControl)),
				listener);
		// Assigned after delegation because this(...) must be the first statement of the
		// constructor.
		this.isProgrammable = isProgrammable;
	}

	public XBeeDeviceDiscovery(
			String port, 
			int baud, 
			int dataBits, 
			int parity, 
			int stopBits, 
			int flowControl, 
			boolean isProgrammable,
			IOperationProgressListener listener) {
		this(				
				new ArrayList<String>(Collections.singletonList(port)),
				new int[]{baud},
				new int[]{dataBits},
				new int[]{parity},
				new int[]{stopBits},
				new int[]{flowControl},
				listener);
		this.isProgrammable = isProgrammable;
	}

	public XBeeDeviceDiscovery(
			ArrayList<String> port,
			ArrayList<String> baud,
			ArrayList<String> dataBits,
			ArrayList<String> parity,
			ArrayList<String> stopBits,
			ArrayList<String> flowControl,
			IOperationProgressListener listener) {
		// Translation drops entries that do not parse or match a known label, so each array can be
		// shorter than its list.
		this(port, 
				translateBaudRates(baud), 
				translateDataBits(dataBits),
				translateParity(parity),
				translateStopBits(stopBits),
				translateFlowControl(flowControl),
				listener);
	}
	
	public XBeeDeviceDiscovery(
			ArrayList<String> port,
			int[] baud,
			int[] dataBits,
			int[] parity,
			int[] stopBits,
			int[] flowControl,
			IOperationProgressListener listener) {
		// Stored by reference; the getters hand back these same objects.
		this.portsArray = port;
		this.baudRatesInt = baud;
		this.dataBitsInt = dataBits;
		this.paritiesInt = parity;
		this.stopBitsInt = stopBits;
		this.flowControlsInt = flowControl;

		this.listener = listener;
	}
		
	/**
	 * Launches the XBee device discovery in synchronous mode. This method blocks the calling thread
	 * until the search in every port has finished.
	 * 
	 * @return An ArrayList<XBeeDevice> with the devices found.
	 */
	public ArrayList<XBeeDevice> discoverDevices() {
		return startDiscoveryProcess(null);
	}

	/**
	 * Launches the XBee device discovery in asynchronous mode.
	 * 
	 * @param listener an IDeviceDiscoveryListener to send the devices discovered. 
	 */
	public void discoverDevices(final IDeviceDiscoveryListener listener) {
		// The returned list is discarded here, so in this mode results reach the caller only
		// through the listener.
		new Thread() {
			@Override
			public void run() {
				startDiscoveryProcess(listener);
			}
		}.start();
	}
	
	/**
	 * Starts the XBee discovery process in synchronous mode if the param is null, in asynchronous 
	 * otherwise.
	 * @param listener null for synchronous mode, an IDeviceDiscoveryListener for asynchronous mode.
	 * @return An ArrayList<XBeeDevice> with the devices found.
	 */
	private ArrayList<XBeeDevice> startDiscoveryProcess(final IDeviceDiscoveryListener listener) {
		// Reset on each start so hasFinished and isRunning describe the current run.
		finished = false; running = true;
		final int[] baudRatesIntSorted = sortBaudRates(baudRatesInt);
		final int[] dataBitsIntSorted = sortDataBits(dataBitsInt);
		final int[] parityIntSorted = sortParity(paritiesInt);
		final int[] stopBitsIntSorted = sortStopBits(stopBitsInt);
		final int[] flowControlIntSorted = sortFlowControl(flowControlsInt);

		final ArrayList<XBeeDevice> xbeeDevices = new ArrayList<XBeeDevice>();														
		// One pool thread per port so all ports are searched at the same time.
		ScheduledExecutorService xbeeDiscoverExecutor = Executors.newScheduledThreadPool(portsArray.size());
		for (final String port : portsArray) {
			xbeeDiscoverExecutor.execute(new Runnable() {
				@Override
				public void run() {
					XBeeAddon.debugPrint("Search Thread for " + port + " STARTED."); //$NON-NLS-1$ //$NON-NLS-2$
					XBeeDevice discoveredDevice = null;
					try {
						// The port name is stripped of any trailing "<...>" text before the
						// search.
						discoveredDevice = XBee.getXBeeDevice(translatePort(port), baudRatesIntSorted, dataBitsIntSorted, 
								parityIntSorted, stopBitsIntSorted, flowControlIntSorted);
						// A device that arrives after stopProcess is neither stored nor reported;
						// the finally block still disconnects it.
						if (discoveredDevice == null || !running )
							return;
						// Several port threads add to this one list, so additions are synchronized
						// on it.
						synchronized (xbeeDevices) {
							xbeeDevices.add(discoveredDevice);	
						}
						if (listener != null)
							listener.deviceDiscovered(discoveredDevice);
					} catch (XBeeException e) {
						// In synchronous mode search errors are not reported anywhere.
						if (listener == null || !running)
							return;
						String errorMessage = ERROR_DISCOVER.replace(TAG_PORT, port) + e.getMessage();
						listener.discoveryError(errorMessage);
					}finally{
						// Closes any connection the search left open, including devices dropped
						// above.
						if (discoveredDevice != null) {
							if(discoveredDevice.isConnected())
								discoveredDevice.disconnect();
						}
						XBeeAddon.debugPrint("Search Thread for " + port + " STOPPED."); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			});
		}
		// shutdown lets the submitted tasks finish; the loop then polls every 100 ms until all
		// have ended, and an interrupt does not end the wait.
		xbeeDiscoverExecutor.shutdown();
		while (!xbeeDiscoverExecutor.isTerminated()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		// finished becomes true only after every port task has ended.
		finished = true; running = false;
		if (listener != null)
			listener.discoveryFinished();
		
		return xbeeDevices;
	}
	
	/**
	 * Checks if the device is in bypass mode.
	 * @return true if the device found is in bypass mode, false otherwise.
	 */
	public boolean checkBypass() {
		return checkBypass(null);
	}
	
	/**
	 * Checks if the device is in bypass mode.
	 * @param listener listener to notify recovery errors to, may be null.
	 * @return true if the device found is in bypass mode, false otherwise.
	 */
	public boolean checkBypass(IDeviceDiscoveryListener listener) {
		// Mode 2 checks for bypass; result 3 means bypass, result 5 means error.
		DeviceRecoverer recoverer = new DeviceRecoverer(portsArray.get(0), 
				2, this.listener);
		int rc;
		// Return code 3 gives true; code 5 reports the recoverer's error to the listener passed
		// here, not to the progress listener given to the recoverer; any other code gives false.
		if ((rc = recoverer.recoverDevice()) == 3)
			return true;
		else if (rc == 5) {
			if(listener != null)
				listener.discoveryError(ERROR_DISCOVER.replace(TAG_PORT, portsArray.get(0)) + recoverer.getErrorMessage());
		}
		return false;
	}
	
	/**
	 * Aborts the device discovery.
	 */
	public void stopProcess() {
		// running is cleared before the search is cancelled, so tasks returning because of the
		// cancel drop their results.
		running = false;
		XBee.cancelSearchProcess();
	}
	
	/**
	 * Returns if the discovery is currently running.
	 * @return true if the discovery is running, false otherwise.
	 */
	public boolean isRunning() {
		return running;
	}
	
	/**
	 * Returns if the discovery has terminated.
	 * @return true if the discovery has finished, false otherwise.
	 */
	public boolean hasFinished() {
		return finished;
	}
	
	public boolean isProgrammable() {
		return isProgrammable;
	}
	
	/**
	 * Keeps the text before the first "<" and trims it; "COM3 <XBee>" becomes "COM3".
	 */
	private String translatePort(String port) {
		if (port.contains("<"))
			port = port.substring(0, port.indexOf("<"));
		return port.trim();
	}
	
	/**
	 * Entries that fail to parse are skipped; ["9600", "abc", "115200"] gives [9600, 115200].
	 */
	private static int[] translateBaudRates(ArrayList<String> baudRatesString) {
		ArrayList<Integer> baudRates = new ArrayList<Integer>();
		for(String baudrate:baudRatesString)
			try {
				baudRates.add(Integer.parseInt(baudrate));
			}catch(Exception e) {
				// Ignore invalid values
			}
		int[] data = new int[baudRates.size()];
		for (int i = 0; i < data.length; i++)
			data[i] = baudRates.get(i);
		return data;
	}
	
	private static int[] translateDataBits(ArrayList<String> dataBitsString) {
		ArrayList<Integer> dataBits = new ArrayList<Integer>();
		for(String databit:dataBitsString)
			try {
				dataBits.add(Integer.parseInt(databit));
			}catch(Exception e) {
				// Ignore invalid values
			}
		int[] data = new int[dataBits.size()];
		for (int i = 0; i < data.length; i++)
			data[i] = dataBits.get(i);
		return data;
	}
	
	/**
	 * Labels are matched with exact, case-sensitive equals; an unmatched label adds nothing.
	 */
	private static int[] translateParity(ArrayList<String> parityString) {
		ArrayList<Integer> parities = new ArrayList<Integer>();
		for(String parity:parityString) {
			if (parity.equals(Parity.EVEN.getLabel()))
				parities.add(Parity.EVEN.getValue());
			else if (parity.equals(Parity.MARK.getLabel()))
				parities.add(Parity.MARK.getValue());
			else if (parity.equals(Parity.ODD.getLabel()))
				parities.add(Parity.ODD.getValue());
			else if (parity.equals(Parity.SPACE.getLabel()))
				parities.add(Parity.SPACE.getValue());
			else if (parity.equals(Parity.NONE.getLabel()))
				parities.add(Parity.NONE.getValue());
		}
		
		int[] data = new int[parities.size()];
		for (int i = 0; i < data.length; i++)
			data[i] = parities.get(i);
		return data;
	}
	
	private static int[] translateStopBits(ArrayList<String> stopBitsString) {
		ArrayList<Integer> stopBits = new ArrayList<Integer>();
		for(String stopbit:stopBitsString) {
			if (stopbit.equals(StopBits.SB_1.getDescription()))
				stopBits.add(StopBits.SB_1.getValue());
			else if (stopbit.equals(StopBits.SB_1_5.getDescription()))
				stopBits.add(StopBits.SB_1_5.getValue());
			else if (stopbit.equals(StopBits.SB_2.getDescription()))
				stopBits.add(StopBits.SB_2.getValue());
		}
		
		int[] data = new int[stopBits.size()];
		for (int i = 0; i < data.length; i++)
			data[i] = stopBits.get(i);
		return data;
	}
	
	private static int[] translateFlowControl(ArrayList<String> flowControlString) {
		ArrayList<Integer> flowControls = new ArrayList<Integer>();
		for(String flowcontrol:flowControlString) {
			if (flowcontrol.equals(FlowControl.HARDWARE.getDescription()))
				flowControls.add(FlowControl.HARDWARE.getValue());
			else if (flowcontrol.equals(FlowControl.SOFTWARE.getDescription()))
				flowControls.add(FlowControl.SOFTWARE.getValue());
			else if (flowcontrol.equals(FlowControl.NONE.getDescription()))
				flowControls.add(FlowControl.NONE.getValue());
		}
		
		int[] data = new int[flowControls.size()];
		for (int i = 0; i < data.length; i++)
			data[i] = flowControls.get(i);
		return data;
	}
	
	/**
	 * Linear scan used by the sort methods to check that putValueFirst's precondition holds.
	 */
	private boolean arrayContainsValue(int[] array, int value) {
		for (int i = 0; i < array.length; i++)
			if (array[i] == value)
				return true;
		return false;
	}
	
	/**
	 * Returns a new array of the same length with value first and the other entries in their old
	 * order; [19200, 115200, 9600] with 9600 gives [9600, 19200, 115200]. The value must be
	 * present, or the copy runs past the end; if it occurs twice, the last slot stays 0.
	 */
	private int[] putValueFirst(int[] array, int value) {
		int[] returnData = new int[array.length];
		returnData[0] = value;
		for (int i = 0, i1 = 1; i < array.length; i++) {
			if (array[i] != value)
				returnData[i1++] = array[i];
		}
		return returnData;
	}
	
	/**
	 * 115200 is moved first, then 9600, so 9600 ends up ahead of 115200; [19200, 115200, 9600]
	 * becomes [115200, 19200, 9600] and then [9600, 115200, 19200].
	 */
	private int[] sortBaudRates(int[] baudRates) {
		if(arrayContainsValue(baudRates, Baudrate.BD_115200.getValue()))
			baudRates = putValueFirst(baudRates, Baudrate.BD_115200.getValue());
		if(arrayContainsValue(baudRates, Baudrate.BD_9600.getValue()))
			baudRates = putValueFirst(baudRates, Baudrate.BD_9600.getValue());
		return baudRates;
	}
	
	private int[] sortDataBits(int[] dataBits) {
		if(arrayContainsValue(dataBits, DataBits.DATA_8.getValue()))
			dataBits = putValueFirst(dataBits, DataBits.DATA_8.getValue());
		return dataBits;
	}
	
	private int[] sortParity(int[] parity) {
		if(arrayContainsValue(parity, Parity.NONE.getValue()))
			parity = putValueFirst(parity, Parity.NONE.getValue());
		return parity;
	}
	
	private int[] sortStopBits(int[] stopBits) {
		if(arrayContainsValue(stopBits, StopBits.SB_1.getValue()))
			stopBits = putValueFirst(stopBits, StopBits.SB_1.getValue());
		return stopBits;
	}
	
	private int[] sortFlowControl(int[] flowControl) {
		if(arrayContainsValue(flowControl, FlowControl.NONE.getValue()))
			flowControl = putValueFirst(flowControl, FlowControl.NONE.getValue());
		return flowControl;
	}
	
	/**
	 * Returns the stored list itself, so changes made by the caller affect later discoveries.
	 */
	public ArrayList<String> getPortList() {
		return portsArray;
	}
	
	public int[] getBaudRates() {
		return baudRatesInt;
	}
	
	public int[] getDataBits() {
		return dataBitsInt;
	}
	
	public int[] getStopBits() {
		return stopBitsInt;
	}
	
	public int[] getParities() {
		return paritiesInt;
	}
	
	public int[] getFlowControls() {
		return flowControlsInt;
	}
}
