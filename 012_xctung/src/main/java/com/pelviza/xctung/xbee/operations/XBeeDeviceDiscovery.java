/*
 * Searches a set of serial ports for attached XBee devices by trying the configured serial
 * settings on each port, with one pooled thread per port. Settings arrive as labels, strings or
 * ints and become int arrays at construction. runDiscovery reorders them so common values are
 * tried first, runs a PortSearchTask per port and blocks until all have ended. The volatile
 * running flag is shared with those tasks so stopProcess can discard late results. checkBypass is
 * a separate path that attempts recovery on the first port only.
 */
package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.XBee;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.models.serial.BaudRate;
import com.pelviza.xctung.xbee.models.serial.DataBits;
import com.pelviza.xctung.xbee.models.serial.FlowControl;
import com.pelviza.xctung.xbee.models.serial.Parity;
import com.pelviza.xctung.xbee.models.serial.StopBits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

@SuppressWarnings({ "rawtypes"})
public class XBeeDeviceDiscovery {
	
	public static final String ND_TIMEOUT_SETTNG	= "NT";	
	public static final int SECOND = 1000;
	
	/* COM Port to check */
	private ArrayList portList;
	private int[] baudRates;
	private int[] dataBits;
	private int[] parities;
	private int[] stopBits;
	private int[] flowControls;
	
	// Cleared at the start of each pass and set only after every port task has ended.
	private volatile boolean finished = false;
	
	// Package-visible and volatile because PortSearchTask threads read it to decide whether to
	// keep and report what they find.
	volatile boolean running = false;
	private boolean programmable = false;
	
	private IOperationProgressListener progressListener;
	
	public XBeeDeviceDiscovery(String portName, String baudRate, String dataBits, String parity,
			String stopBits, String flowControl, boolean programmable, IOperationProgressListener progressListener) {
		// Wraps each value in a one-element list so the parsers below apply; a value that does not
		// parse leaves that array empty.
		this(new ArrayList(Collections.singletonList(portName)), 
			 new ArrayList(Collections.singletonList(baudRate)), 
			 new ArrayList(Collections.singletonList(dataBits)), 
			 new ArrayList(Collections.singletonList(parity)), 
			 new ArrayList(Collections.singletonList(stopBits)), 
			 new ArrayList(Collections.singletonList(flowControl)),
			 progressListener);
		// Set after delegating because the delegated constructors do not take this flag.
		this.programmable = programmable;
	}
	
	/**
	 * Constructor.
	 */
	public XBeeDeviceDiscovery(String portName, int baudRate, int dataBits, int parity,
			int stopBits, int flowControl, boolean programmable, IOperationProgressListener progressListener) {
		this(new ArrayList(Collections.singletonList(portName)), 
			 new int[] { baudRate }, 
			 new int[] { dataBits }, 
			 new int[] { parity }, 
			 new int[] { stopBits }, 
			 new int[] { flowControl },
			 progressListener);
		this.programmable = programmable;
	}
	
	public XBeeDeviceDiscovery(ArrayList portList, ArrayList baudRates,
			ArrayList dataBits, ArrayList parities, ArrayList stopBits, ArrayList flowControls, IOperationProgressListener progressListener) {
		this(portList, parseBaudRates(baudRates), parseDataBits(dataBits), parseParities(parities), 
				parseStopBits(stopBits), parseFlowControls(flowControls), progressListener);
	}
	
	public XBeeDeviceDiscovery(ArrayList portList, int[] baudRates,
			int[] dataBits, int[] parities, int[] stopBits, int[] flowControls, IOperationProgressListener progressListener) {
		this.portList = portList;
		this.baudRates = baudRates;
		this.dataBits = dataBits;
		this.parities = parities;
		this.stopBits = stopBits;
		this.flowControls = flowControls;
		this.progressListener = progressListener;
	}

	// Runs the search on the calling thread and blocks until every port is done, then returns the
	// devices found.
	public ArrayList discoverDevices() {
		return runDiscovery(null);
	}
	
	/**
	 * Initializes the XBee discovery operation in a separate thread.
	 * 
	 * @param listener This callback returns the discovered devices.
	 */
	public void discoverDevices(final IXBeeDeviceDiscoveryListener listener) {
		// Returns at once; the thread discards runDiscovery's return value, so results come only
		// through the listener.
		DiscoveryThread thread = new DiscoveryThread(this, listener);
		thread.start();
	}
	
	/**
	 * This is the method that executes the search process of XBee connected devices. 
	 * 
	 * <p>In order to speed up the process every port is scanned in a new thread.</p>
	 */
	ArrayList runDiscovery(final IXBeeDeviceDiscoveryListener listener) {
		finished = false;
		running = true;
		final ArrayList result = new ArrayList();
		
		// Moving 115200 and then 9600 to the front puts 9600 first and 115200 second: {38400,
		// 115200, 9600} becomes {115200, 38400, 9600}, then {9600, 115200, 38400}.
		final int[] sortedBaudRates = containsValue(baudRates, BaudRate.BD_115200.getValue()) ? 
										moveToFront(baudRates, BaudRate.BD_115200.getValue()) : baudRates;
		final int[] sortedBaudRates2 = containsValue(sortedBaudRates, BaudRate.BD_9600.getValue()) ?
				moveToFront(sortedBaudRates, BaudRate.BD_9600.getValue()) : sortedBaudRates;
		// Each remaining setting gets one preferred value moved to the front; a list without that
		// value keeps its order.
		final int[] sortedDataBits = containsValue(dataBits, DataBits.DATA_8.getValue()) ?
				moveToFront(dataBits, DataBits.DATA_8.getValue()) : dataBits;
		final int[] sortedParities = containsValue(parities, Parity.NONE.getValue()) ?
				moveToFront(parities, Parity.NONE.getValue()) : parities;
		final int[] sortedStopBits = containsValue(stopBits, StopBits.SB_1.getValue()) ?
				moveToFront(stopBits, StopBits.SB_1.getValue()) : stopBits;
		final int[] sortedFlowControls = containsValue(flowControls, FlowControl.NONE.getValue()) ?
				moveToFront(flowControls, FlowControl.NONE.getValue()) : flowControls;
		
		// One thread per port, so all ports are probed at once, and every task shares the same
		// sorted arrays and result list.
		ScheduledExecutorService pool = Executors.newScheduledThreadPool(portList.size());
		for (Object p : portList) {
			final String portName = (String) p;
			pool.execute(new PortSearchTask(this, portName, sortedBaudRates2, sortedDataBits, sortedParities,
					sortedStopBits, sortedFlowControls, result, listener));
		}
		
		// shutdown lets the submitted tasks finish. The loop then polls every 100 ms until all
		// have ended and ignores interrupts, so the method never returns early.
		pool.shutdown();
		while (!pool.isTerminated()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				/* Do nothing. */
			}
		}
		/* Discovery process is finished. Notify the listener if any. */
		finished = true;
		// Cleared before the finish callback, so a listener that calls isRunning there sees false.
		running = false;
		if (listener != null) listener.discoveryFinished();
		return result;
	}

	/**
	 * Tries to recover the device connected to the first port.
	 */
	public boolean checkBypass() {
		return checkBypass(null);
	}
	
	/**
	 * Tries to recover the device connected to the first port, reporting
	 * a recovery error to the given listener if any.
	 */
	public boolean checkBypass(final IXBeeDeviceDiscoveryListener listener) {
		
		// Requires a non-empty port list, since get(0) throws IndexOutOfBoundsException on an
		// empty one; only the first port is tried.
		DeviceRecoverer recoverer = new DeviceRecoverer((String)portList.get(0), 2, progressListener);
		/* 3: device recovered, 5: recovery failed with an error message. */
		switch(recoverer.recoverDevice()) {
			case 3:
				return true;
			case 5:
					// After reporting, execution falls through to default, so this case also
					// returns false; any other code returns false with no report.
					if (listener != null) 
						listener.discoveryError("Could not find any device in port %%PORT%% > ".replace("%%PORT%%", portList.get(0).toString()) + recoverer.getErrorMessage());
				default: return false;
		}
	}
	
	public void stopProcess() {
		// Cleared first so port tasks still probing discard their device and suppress error
		// reports when the probe returns.
		running = false;
		XBee.cancelSearchProcess();
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public boolean hasFinished() {
		return finished;
	}
	
	public boolean isProgrammable() {
		return programmable;
	}
	
	private static 
	int[] parseBaudRates(ArrayList baudRateList) {
		ArrayList<Integer> baudRates = new ArrayList<Integer>();
		
		for (Object obj : baudRateList) {
			String str = (String) obj;
			try {
				baudRates.add(Integer.parseInt(str));
			} catch (Exception e) {
			}
		}
		
		int[] array = new int[baudRates.size()];
		for (int i = 0; i < array.length; ++i) {
			array[i] = baudRates.get(i);
		}
		
		return array;
	}
	
	private static 
	int[] parseDataBits(ArrayList dataBitsList) {
		ArrayList<Integer> dataBits = new ArrayList<Integer>();
		
		for (Object obj : dataBitsList) {
			String str = (String) obj;
			try {
				dataBits.add(Integer.parseInt(str));
			} catch (Exception e) {
			}
		}
		
		int[] array = new int[dataBits.size()];
		for (int i = 0; i < array.length; ++i) {
			array[i] = dataBits.get(i);
		}
		
		return array;
	}
	
	private static 
	int[] parseParities(ArrayList parityList) {
		ArrayList<Integer> parities = new ArrayList<Integer>();
		
		for (Object obj : parityList) {
			String strValue = (String) obj;
			
			if (strValue.equals(Parity.EVEN.getLabel())) parities.add(Parity.EVEN.getValue());
			else if (strValue.equals(Parity.MARK.getLabel())) parities.add(Parity.MARK.getValue());
			else if (strValue.equals(Parity.ODD.getLabel())) parities.add(Parity.ODD.getValue());
			else if (strValue.equals(Parity.SPACE.getLabel())) parities.add(Parity.SPACE.getValue());
			else if (strValue.equals(Parity.NONE.getLabel())) parities.add(Parity.NONE.getValue());
		}
		
		int[] array = new int[parities.size()];
		for (int i = 0; i < array.length; ++i) {
			array[i] = parities.get(i);
		}
		
		return array;
	}
	
	private static 
	int[] parseStopBits(ArrayList parityList) {
		ArrayList<Integer> stopBits = new ArrayList<Integer>();
		
		for (Object obj : parityList) {
			String strValue = (String) obj;
			
			if (strValue.equals(StopBits.SB_1.getLabel())) stopBits.add(StopBits.SB_1.getValue());
			else if (strValue.equals(StopBits.SB_1_5.getLabel())) stopBits.add(StopBits.SB_1_5.getValue());
			else if (strValue.equals(StopBits.SB_2.getLabel())) stopBits.add(StopBits.SB_2.getValue());
		}

		int[] array = new int[stopBits.size()];
		for (int i = 0; i < array.length; ++i) {
			array[i] = stopBits.get(i);
		}
		
		return array;
	}
	
	private static 
	int[] parseFlowControls(ArrayList flowControlList) {
		ArrayList<Integer> flowControls = new ArrayList<Integer>();
		
		for (Object obj : flowControlList) {
			String strValue = (String) obj;
			
			if (strValue.equals(FlowControl.HARDWARE.getLabel())) flowControls.add(FlowControl.HARDWARE.getValue());
			else if (strValue.equals(FlowControl.SOFTWARE.getLabel())) flowControls.add(FlowControl.SOFTWARE.getValue());
			else if (strValue.equals(FlowControl.NONE.getLabel())) flowControls.add(FlowControl.NONE.getValue());
		}
		
		int[] array = new int[flowControls.size()];
		for (int i = 0; i < array.length; ++i) {
			array[i] = flowControls.get(i);
		}
		
		return array;
	}
	
	private static
	boolean containsValue(int[] array, int value) {
		for (int i = 0; i < array.length; ++i) {
			if (array[i] == value) return true;
		}
		return false;
	}
	
	private static
	int[] moveToFront(int[] array, int value) {
		int[] newArray = new int[array.length];
		newArray[0] = value;
		int i = 1;
		for (int item : array) {
			if (item == value) continue;
			newArray[i] = item;
			++i;
		}
		return newArray;
	}
	
	// Getters return the stored list and arrays themselves, so changes made through them affect
	// later passes.
	public ArrayList getPortList() {
		return this.portList;
	}
	
	public int[] getBaudRates() {
		return this.baudRates;
	}
	
	public int[] getDataBits() {
		return this.dataBits;
	}
	
	public int[] getStopBits() {
		return this.stopBits;
	}
	
	public int[] getParities() {
		return this.parities;
	}

	public int[] getFlowControls() {
		return flowControls;
	}
}
