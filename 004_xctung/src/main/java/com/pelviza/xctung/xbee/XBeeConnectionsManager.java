package com.pelviza.xctung.xbee;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.utils.ListenerList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Keeps named processes per local XBeeDevice. The port is opened when the first process is added
 * and closed when the last is removed, or at once when forced. A remote device is always tracked
 * under its local interface.
 */
public class XBeeConnectionsManager {

	/**
	 * {@link XBeeDevice}
	 * <br>
	 * List to keep all running processes per device.
	 */
	private Hashtable<XBeeDevice, ArrayList<String>> runningProcessesList = new Hashtable<XBeeDevice, ArrayList<String>>(0);
	
	/** 
	 * {@link ListenerList}
	 * <br>
	 * List with all registered {@link IXBeeConnectionListener}
	 */
	private ListenerList xbeeConnectionListeners;
	
	/**
	 * Adds a given {@link IXBeeConnectionListener} to the list of listeners for connection events.
	 * <p> 
	 * Events are used to notify about devices and running processes that are started, stopped, 
	 * disconnected, about to disconnect and so on.  
	 * 
	 * @param xbeeConnectionListener {@link IXBeeConnectionListener} to add to the list of 
	 * 								  XBee connection event listeners.
	 * 
	 * @see IXBeeConnectionListener
	 * 
	 */
	public void addXBeeDevicesListener(IXBeeConnectionListener xbeeConnectionListener){
		getXBeeConnectionListeners().add(xbeeConnectionListener);
	}
	
	/**
	 * Removes the given {@link IXBeeConnectionListener} from the list of listeners for connection events.
	 * <p> 
	 * Events are used to notify about devices and running processes that are started, stopped, 
	 * disconnected, about to disconnect and so on.  
	 * 
	 * @param xbeeConnectionListener {@link IXBeeConnectionListener} to remove from the list of 
	 * 								  XBee connection event listeners.
	 * 
	 * @see IXBeeConnectionListener
	 * 
	 */
	public void removeXBeeDevicesListener(IXBeeConnectionListener xbeeConnectionListener){
		getXBeeConnectionListeners().remove(xbeeConnectionListener);
	}
	
	/**
	 * {@link ListenerList}
	 * <br> 
	 * Lazy getter for the {@link XBeeConnectionsManager#xbeeConnectionListeners} list.
	 * 
	 * @return list with all registered {@link IXBeeConnectionListener}
	 */
	private ListenerList getXBeeConnectionListeners() {
		if(xbeeConnectionListeners == null)
			xbeeConnectionListeners = new ListenerList(0);
		return xbeeConnectionListeners;
	}
	
	/**
	 * List of running processes for the given {@link XBeeDevice}.
	 * 
	 * @param device {@link XBeeDevice} running several processes.
	 * 
	 * @return the {@link XBeeDevice} running processes.
	 * 
	 * @see XBeeDevice
	 * @see XBeeConnectionsManager#connectDevice(XBeeDevice, String)
	 * @see XBeeConnectionsManager#disconnectDevice(XBeeDevice, String, boolean)
	 * 
	 */
	public List<String> getRunningProcesses(XBeeDevice device) {
		// A disconnected device yields an empty list even if processes are recorded for it.
		// Otherwise the stored list itself is returned, so changing it changes this manager's
		// bookkeeping.
		if (device == null || (device != null && !device.isConnected()))
			return new ArrayList<String>(0);
		ArrayList<String> processes = getDeviceProcesses(device);
		if (processes == null)
			return new ArrayList<String>(0);
		return processes;
	}
	
	/**
	 * Adds and connects a new process to the given {@link XBeeDevice}.
     * 
     * <p>If the given {@link XBeeDevice} is not connected, this method opens its communication port.
     * If it is already connected this method adds the process to the appropriate XBee device
     * running processes list.</p>
     *
     * <p>If the given {@link XBeeDevice} is a remote device, this method opens its associated local XBee.</p>
	 * 
	 * @param device {@link XBeeDevice} device to be connected.
	 * @param processName {@link String} name of the process associated to the {@link XBeeDevice}.
	 * 
	 * @throws XBeeException If there is any error opening the connection with the {@link XBeeDevice}.
	 * 
	 * @see XBeeDevice
	 * @see IXBeeConnectionListener
	 * @see XBeeConnectionsManager#getRunningProcesses(XBeeDevice)
	 * @see XBeeConnectionsManager#disconnectDevice(XBeeDevice, String, boolean)
	 * @see XBeeConnectionsManager#removedDevice(XBeeDevice)
	 * @see XBeeConnectionsManager#disconnectAllDevices(boolean)
	 * 
	 */
	public void connectDevice(XBeeDevice device, String processName) throws XBeeException {
		if (device == null)
			return;
		
		// A remote device maps to its local interface, so every remote reached through one local
		// device shares that device's process list.
		XBeeDevice deviceToConnect = device;
		// Always open local XBee when adding remote ones
		if(device.isRemote())
			deviceToConnect = (XBeeDevice) device.getXBeeInterface();
		
		// Get the device running processes.
		ArrayList<String> processes = getDeviceProcesses(deviceToConnect);
		
		// Add the device and process to the list of running processes if it has not been added yet.
		if (processes == null) {
			// The process is recorded before connect(). If connect() throws XBeeException, the
			// process name is removed again.
			processes = new ArrayList<String>(0);
			runningProcessesList.put(deviceToConnect, processes);
		}
			
		// Add the new process, and only if it is not contained it in the processes list yet.
		if (!processes.contains(processName))
			processes.add(processName);
		
		// Connect to the device if it is not connected yet.
		if (!deviceToConnect.isConnected()) {
			// deviceConnected followed by processStarted is sent only when this call opened the
			// port. Otherwise only processStarted is sent.
			try {
				deviceToConnect.connect();
			} catch (XBeeException e) {
				processes.remove(processName);
				throw e;
			}
			notifyConnectedDevice(deviceToConnect, processName);
		} else // The device is already connected. Notify only about the new running process.
			notifyStartedProcess(processName, deviceToConnect);
	}
	
	/**
	 * Notifies the {@link IXBeeConnectionListener} about a new running process 
	 * of a given {@link XBeeDevice}.
	 * 
	 * <p>This method should be called only from {@link XBeeConnectionsManager#connectDevice(XBeeDevice, String)}</p>
	 * 
	 * @param processName {@link String} name of the new running process.
	 * @param runningDevice {@link XBeeDevice} device that started the given process.
	 * 
	 * @see XBeeDevice
	 * @see IXBeeConnectionListener#processStarted(String, XBeeDevice)
	 * @see XBeeConnectionsManager#connectDevice(XBeeDevice, String)
	 * @see XBeeConnectionsManager#disconnectDevice(XBeeDevice, String, boolean)
	 * @see XBeeConnectionsManager#disconnectAllDevices(boolean)
	 * 
	 */
	private void notifyStartedProcess(String processName, XBeeDevice runningDevice){
		// The listeners are copied into a typed array. ListenerList stores Object, and the copy
		// lets each element be called as IXBeeConnectionListener.
		IXBeeConnectionListener[] xbeeConnectionListeners = Arrays.copyOf(getXBeeConnectionListeners().getListeners(), getXBeeConnectionListeners().getListeners().length, IXBeeConnectionListener[].class);
		for(int i = 0; i < xbeeConnectionListeners.length; i++)
			xbeeConnectionListeners[i].processStarted(processName, runningDevice);
	}
	
	/**
	 * Notifies the {@link IXBeeConnectionListener} about the connection of the given {@link XBeeDevice}
	 * and its associated new running process.
	 * 
	 * <p>This method should be called only from {@link XBeeConnectionsManager#connectDevice(XBeeDevice, String)}</p>
	 * 
	 * @param connectedDevice {@link XBeeDevice} that has been connected.
	 * @param processName {@link String} name of the new running process.
	 * 
	 * @see XBeeDevice
	 * @see IXBeeConnectionListener#deviceConnected(XBeeDevice, String)
	 * @see IXBeeConnectionListener#processStarted(String, XBeeDevice)
	 * @see XBeeConnectionsManager#connectDevice(XBeeDevice, String)
	 * 
	 */
	private void notifyConnectedDevice(XBeeDevice connectedDevice, String processName) {
		IXBeeConnectionListener[] xbeeConnectionListeners = Arrays.copyOf(getXBeeConnectionListeners().getListeners(), getXBeeConnectionListeners().getListeners().length, IXBeeConnectionListener[].class);
		for(int i = 0; i < xbeeConnectionListeners.length; i++){
			xbeeConnectionListeners[i].deviceConnected(connectedDevice, processName);
			xbeeConnectionListeners[i].processStarted(processName, connectedDevice);
		}
	}
	
	/**
	 * Disconnects the given {@link XBeeDevice} and removes the given process from its associated processes list.
	 * 
	 * <p>If the given {@link XBeeDevice} is connected and its running processes list is empty after
	 * removing the given process, this method also closes its communication port.</p>
	 * 
	 * <p>If the flag <b>force</b> is set to {@code true}, this method forces the closing of the 
	 * communication port.</p>
	 * 
	 * @param device {@link XBeeDevice} device to be disconnected.
	 * @param processName {@link String} name of the process to be stopped.
	 * @param force {@link Boolean} whether to force the closing of the associated communication port or not.
	 * 
	 * @see XBeeDevice
	 * @see IXBeeConnectionListener
	 * @see XBeeConnectionsManager#getRunningProcesses(XBeeDevice)
	 * @see XBeeConnectionsManager#connectDevice(XBeeDevice, String)
	 * @see XBeeConnectionsManager#removedDevice(XBeeDevice)
	 * @see XBeeConnectionsManager#disconnectAllDevices(boolean)
	 * 
	 */
	public void disconnectDevice(XBeeDevice device, String processName, boolean force) {
		if (device == null)
			return;
		
		// Check if the 'device' is the local XBee of a remote device.
		XBeeDevice deviceToDisconnect = device;
		if (device.isRemote()) {
			deviceToDisconnect = (XBeeDevice) device.getXBeeInterface();
		}
		
		// Get the device running processes.
		ArrayList<String> processes = getDeviceProcesses(deviceToDisconnect);

		// Remove the process from the list of running processes.
		if (processes != null)
			processes.remove(processName);
		
		// When forced, clear all the processes of the device.
		if (force && processes != null)
			processes.clear();
		
		// If the device is connected and there are no processes left, disconnect the device.
		if ((force || processes == null || processes.size() == 0) && deviceToDisconnect.isConnected()) {
			// When forced, listeners are warned before disconnect(), while the port is still open,
			// so they can stop their own work first.
			if (force)
				notifyDeviceAboutToDisconnect(deviceToDisconnect, processName);
			deviceToDisconnect.disconnect();
			notifyDisconnectedDevice(deviceToDisconnect, processName);
		} else // There are more processes running for this device.
			notifyStoppedProcess(processName, deviceToDisconnect);
		
	}
	
	/**
	 * Disconnects the given {@link XBeeDevice} and forces the closing of the communication port.
	 * 
	 * <p>This method just executes {@link XBeeConnectionsManager#disconnectDevice(XBeeDevice, String, boolean)}
	 * with the {@code force} flag set to {@code true} to force the closing of the device communication port.</p>
	 * 
	 * @param removedDevice {@link XBeeDevice} device to be removed.
	 * 
	 * @see XBeeDevice
	 * @see IXBeeConnectionListener
	 * @see XBeeConnectionsManager#getRunningProcesses(XBeeDevice)
	 * @see XBeeConnectionsManager#connectDevice(XBeeDevice, String)
	 * @see XBeeConnectionsManager#disconnectDevice(XBeeDevice, String, boolean)
	 * @see XBeeConnectionsManager#disconnectAllDevices(boolean)
	 * 
	 */
	public void removedDevice(XBeeDevice removedDevice){
		if (removedDevice == null)
			return;
		// Get the device running processes.
		ArrayList<String> processes = getDeviceProcesses(removedDevice);
		// Only devices with registered processes need to be disconnected.
		if (processes != null) {
			// The device must be always forced (disconnected) on removal.
			disconnectDevice(removedDevice, "", true);
			// Remove also the device and its associated process from the list.
			processes.clear();
			// The entry is removed after the forced disconnect, so that disconnectDevice still
			// finds the list it clears.
			runningProcessesList.remove(removedDevice);
		}
	}
	
	/**
	 * Disconnects all registered devices.
	 * 
	 * <p>If the given {@code force} flag is set to {@code false}, then the disconnection is done by simply 
	 * disconnecting the device. Otherwise the closing of the communication port is forced.</p>
	 * 
	 * @param force True if the devices should be forced to disconnect, false otherwise.
	 * 
	 * @see XBeeDevice
	 * @see IXBeeConnectionListener
	 * @see XBeeConnectionsManager#getRunningProcesses(XBeeDevice)
	 * @see XBeeConnectionsManager#connectDevice(XBeeDevice, String)
	 * @see XBeeConnectionsManager#disconnectDevice(XBeeDevice, String, boolean)
	 * @see XBeeConnectionsManager#removedDevice(XBeeDevice)
	 * 
	 */
	public void disconnectAllDevices(boolean force){
		if (runningProcessesList == null || (runningProcessesList != null && runningProcessesList.size() == 0))
			return;
		
		Set<XBeeDevice> runningDevices = runningProcessesList.keySet();
		// The loop walks the live key set. This works because disconnectDevice only changes the
		// per-device lists and never removes map entries. The non-forced path calls disconnect()
		// directly and sends no notifications.
		for (XBeeDevice device: runningDevices) {
			if (force)
				disconnectDevice(device, "", true);
			else
				device.disconnect();
		}
		
		// The map is emptied only after every device has been handled, so later lookups find no
		// entries.
		runningProcessesList.clear();
	}
	
	/**
	 * Notifies the {@link IXBeeConnectionListener} that the given {@link XBeeDevice} has 
	 * stopped its associated running process.
	 * 
	 * <p>This method should be called only from {@link XBeeConnectionsManager#disconnectDevice(XBeeDevice, String, boolean)}</p>
	 * 
	 * @param processName {@link String} name of the process to be stopped.
	 * @param stoppedDevice {@link XBeeDevice} device that stopped its running process.
	 * 
	 * @see XBeeDevice
	 * @see IXBeeConnectionListener#processStopped(String, XBeeDevice)
	 * @see XBeeConnectionsManager#disconnectDevice(XBeeDevice, String, boolean)
	 * 
	 */
	private void notifyStoppedProcess(String processName, XBeeDevice stoppedDevice){
		IXBeeConnectionListener[] xbeeConnectionListeners = Arrays.copyOf(getXBeeConnectionListeners().getListeners(), getXBeeConnectionListeners().getListeners().length, IXBeeConnectionListener[].class);
		for(int i = 0; i < xbeeConnectionListeners.length; i++)
			xbeeConnectionListeners[i].processStopped(processName, stoppedDevice);
	}
	
	/**
	 * Notifies the {@link IXBeeConnectionListener} that the given {@link XBeeDevice} is about to be disconnected.
	 * This will call listeners' overridden {@code deviceAboutToDisconnect()} method, where the listeners must restore 
	 * their UI, terminate and clean all processes of the about to be disconnected {@code XBeeDevice}. 
	 * 
	 * <p>This method should be called only from {@link XBeeConnectionsManager#disconnectDevice(XBeeDevice, String, boolean)}
	 * and only when it is about to forcefully disconnect the given {@code XBeeDevice}.</p>
	 * 
	 * @param aboutToDisconnectDevice {@link XBeeDevice} device that is about to disconnect.
	 * @param processName {@link String} name of the process to be stopped.
	 * 
	 * @see XBeeDevice
	 * @see IXBeeConnectionListener#deviceAboutToDisconnect(XBeeDevice, String)
	 * @see XBeeConnectionsManager#disconnectDevice(XBeeDevice, String, boolean) 
	 * 
	 */
	private void notifyDeviceAboutToDisconnect(XBeeDevice aboutToDisconnectDevice, String processName){
		IXBeeConnectionListener[] xbeeConnectionListeners = Arrays.copyOf(getXBeeConnectionListeners().getListeners(), getXBeeConnectionListeners().getListeners().length, IXBeeConnectionListener[].class);
		for(int i = 0; i < xbeeConnectionListeners.length; i++)
			xbeeConnectionListeners[i].deviceAboutToDisconnect(aboutToDisconnectDevice, processName);
	}

	/**
	 * Notifies the {@link IXBeeConnectionListener} about the disconnection of given {@link XBeeDevice}
	 * and its associated stopped process.
	 * <p>This will call listeners' overridden deviceDisconnected method.</p>
	 * <p>This method should be called only from {@link XBeeConnectionsManager#disconnectDevice(XBeeDevice, String, boolean)}</p>
	 * @param disconnectedDevice {@link XBeeDevice} that has been disconnected.
	 * @param processName {@link String} name of the stopped process.
	 * 
	 * @see XBeeDevice
	 * @see IXBeeConnectionListener#deviceDisconnected(XBeeDevice, String)
	 * @see IXBeeConnectionListener#processStopped(String, XBeeDevice)
	 * @see XBeeConnectionsManager#disconnectDevice(XBeeDevice, String, boolean)
	 * 
	 */
	private void notifyDisconnectedDevice(XBeeDevice disconnectedDevice, String processName){
		IXBeeConnectionListener[] xbeeConnectionListeners = Arrays.copyOf(getXBeeConnectionListeners().getListeners(), getXBeeConnectionListeners().getListeners().length, IXBeeConnectionListener[].class);
		for(int i = 0; i < xbeeConnectionListeners.length; i++){
			xbeeConnectionListeners[i].deviceDisconnected(disconnectedDevice, processName);
			xbeeConnectionListeners[i].processStopped(processName, disconnectedDevice);
			
		}
	}
	
	/**
	 * Closes all opened connections.
	 * 
	 * @param force 'true' to force the connections to close.
	 */
	void shutdown(boolean force) {
		// Close all opened devices.
		disconnectAllDevices(force);
		
		// Remove all listeners.
		getXBeeConnectionListeners().clear();
	}
	
	/**
	 * Retrieves the running processes of the given {@link XBeeDevice}.
	 * 
	 * @param rXBeeDevice {@link XBeeDevice}.
	 * 
	 * @return The XBee devices running processes {@link ArrayList}.
	 * 
	 * @see XBeeDevice
	 * 
	 */
	private ArrayList<String> getDeviceProcesses(XBeeDevice rXBeeDevice) {
		// Keys are matched with equals() alone by walking every key. get() is then called with the
		// stored key, so the lookup does not depend on the caller's hashCode(). Returns null when
		// no key matches.
		Set<XBeeDevice> runningDevices = runningProcessesList.keySet();
		Iterator<XBeeDevice> iterator = runningDevices.iterator();
		
		XBeeDevice device;
		while(iterator.hasNext()) {
			device = iterator.next();
			if (device.equals(rXBeeDevice))
				return runningProcessesList.get(device);
		}
		
		return null;
	}
	
}
