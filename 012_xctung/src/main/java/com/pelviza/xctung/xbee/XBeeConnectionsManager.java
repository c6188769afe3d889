package com.pelviza.xctung.xbee;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.utils.ListenerList;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class notifies about the {@code XBeeDevice}'s connections.
 * 
 * @see IXBeeConnectionListener
 * 
 */
public class XBeeConnectionsManager {

	// Variables.
	private ListenerList listenerList;
	/**
	 * Maps each local XBeeDevice to an ArrayList of the names of processes currently using it.
	 */
	private Hashtable runningProcesses = new Hashtable(0);
	
	/**
	 * Constructor.
	 */
	public XBeeConnectionsManager() {
	}
	
	/**
	 * Adds a new listener to the XBee connections manager.
	 * 
	 * @param listener New listener to add.
	 */
	public void addXBeeDevicesListener(IXBeeConnectionListener listener) {
		listenerList().add(listener);
	}
		
	/**
	 * Removes the specified listener from the XBee connections manager.
	 * 
	 * @param listener Listener to remove.
	 */
	public void removeXBeeDevicesListener(IXBeeConnectionListener listener){
		listenerList().remove(listener);
	}
	
	/**
	 * Gets the listener list instance.
	 * 
	 * @return Listener list instance.
	 */
	private ListenerList listenerList() {
		if (listenerList == null)
			listenerList = new ListenerList(0);
		return listenerList;
	}
	
	/**
	 * Returns the list of running processes for the specified device.
	 * <p>This processes use the specified device.</p>
	 * 
	 * @param device Device used by the processes.
	 * @return List of running processes for the device.
	 */
	public List getRunningProcesses(XBeeDevice device) {
		if (device == null || !device.isConnected())
			return new ArrayList(0);

		// The stored list itself is returned, so changes made by the caller alter the manager's
		// record.
		ArrayList processIds = getProcessList(device);
		if (processIds == null)
			return new ArrayList(0);
		else
			return processIds;
	}
	
	/**
	 * Connects the given device.
	 * 
	 * @param device The {@code XBeeDevice} to connect.
	 * @param processName Name of the process that requests the connection.
	 */
	public void connectDevice(XBeeDevice device, String processName) {
		if (device == null)
			return;
		
		// Processes on a remote device are recorded against its local interface, because
		// connecting means opening that local device.
		if (device.isRemote())
			device = (XBeeDevice) device.getXBeeInterface();
		
		ArrayList processList = getProcessList(device);
		if (processList == null) {
			processList = new ArrayList(0);
			runningProcesses.put(device, processList);
		}
		
		// Process names are unique per device, so a repeated connect by the same process is undone
		// by one disconnect.
		if (!processList.contains(processName))
			processList.add(processName);
		
		// Only the first user actually opens the device and triggers deviceConnected; later users
		// only trigger processStarted. If connect() throws, the process name is removed again and no
		// event is sent.
		if (!device.isConnected()) {
			try {
				device.connect();
			} catch (XBeeException e) {
				processList.remove(processName);
				throw e;
			}
			notifyDeviceConnected(device, processName);
		} else
			notifyProcessStarted(processName, device);
	}

	/**
	 * Notifies listeners that a new process has started using a device.
	 * 
	 * @param processName Name of the process using the device.
	 * @param device {@code XBeeDevice} being used by the process.
	 */
	private void notifyProcessStarted(String processName, XBeeDevice device) {
		final Object[] listeners = listenerList().getListeners();
		for (int i=0; i<listeners.length; i++) {
			final IXBeeConnectionListener listener = (IXBeeConnectionListener) listeners[i];
			listener.processStarted(processName, device);
		}
	}

	/**
	 * Notifies listeners that the device has been connected and that a new process is using it.
	 * 
	 * @param device Connected XBee device.
	 * @param processName Name of the process using the device.
	 */
	private void notifyDeviceConnected(XBeeDevice device, String processName) {
		final Object[] listeners = listenerList().getListeners();
		for (int i=0; i<listeners.length; i++) {
			final IXBeeConnectionListener listener = (IXBeeConnectionListener) listeners[i];
			listener.deviceConnected(device, processName);
			listener.processStarted(processName, device);
		}
	}
	
	/**
	 * Disconnects the given device if no other process uses it.
	 * 
	 * @param device The {@code XBeeDevice} to disconnect.
	 * @param processName Name of the process that used the device.
	 * 
	 * @see #disconnectDevice(XBeeDevice, String, boolean)
	 */
	public void disconnectDevice(XBeeDevice device, String processName) {
		disconnectDevice(device, processName, false);
	}
	
	/**
	 * Disconnects the given device.
	 * 
	 * @param device The {@code XBeeDevice} to disconnect.
	 * @param processName Name of the process that used the device.
	 * @param forceDisconnection {@code true} to disconnect the device, {@code false} not to disconnect it immediately.
	 */
	@SuppressWarnings("unchecked")
	public void disconnectDevice(XBeeDevice device, String processName, boolean forceDisconnection) {
		if (device == null)
			return;
		
		if (device.isRemote())
			device = (XBeeDevice) device.getXBeeInterface();
		
		ArrayList processList = getProcessList(device);
		if (processList != null) {
			processList.remove(processName);
		}
		
		// A forced disconnection also drops every other process using the device.
		if (forceDisconnection && processList != null)
			processList.clear();
		
		// Check if the device can be disconnected.
		if ((processList == null || processList.size() == 0 || forceDisconnection) && device.isConnected()) {
			// deviceAboutToDisconnect is sent only for forced disconnections, so listeners can
			// react before other processes lose the device.
			if (forceDisconnection)
				notifyDeviceAboutToDisconnect(device, processName);
			device.disconnect();
			notifyDeviceDisconnected(device, processName);
		} else
			notifyProcessStopped(processName, device);
	}

	/**
	 * Notifies listeners that the device is about to be disconnected.
	 * 
	 * @param device Disconnected XBee device.
	 * @param processName Name of the process that requests the disconnection.
	 */
	private void notifyDeviceAboutToDisconnect(XBeeDevice device, String processName) {
		final Object[] listeners = listenerList().getListeners();
		for (int i=0; i<listeners.length; i++) {
			final IXBeeConnectionListener listener = (IXBeeConnectionListener) listeners[i];
			listener.deviceAboutToDisconnect(device, processName);
		}
	}
	
	/**
	 * Notifies listeners that the device has been disconnected.
	 * 
	 * @param device Disconnected XBee device.
	 * @param processName Name of the process that requests the disconnection.
	 */
	private void notifyDeviceDisconnected(XBeeDevice device, String processName) {
		final Object[] listeners = listenerList().getListeners();
		for (int i=0; i<listeners.length; i++) {
			final IXBeeConnectionListener listener = (IXBeeConnectionListener) listeners[i];
			listener.deviceDisconnected(device, processName);
			listener.processStopped(processName, device);
		}
	}


	/**
	 * Notifies listeners that a process is not using the device any more.
	 * 
	 * @param processName Name of the process.
	 * @param device Device used by the process.
	 */
	private void notifyProcessStopped(String processName, XBeeDevice device) {
		final Object[] listeners = listenerList().getListeners();
		for (int i=0; i<listeners.length; i++) {
			final IXBeeConnectionListener listener = (IXBeeConnectionListener) listeners[i];
			listener.processStopped(processName, device);
		}
	}

	/**
	 * Notifies the connections manager that a device has just been removed from the 
	 * XBee Networks Manager. Its connection status does not matter.
	 * @param device The {@code XBeeDevice} that has been removed from the XBee Networks Manager.
	 */
	public void removedDevice(XBeeDevice device) {
		if (device == null)
			return;
		
		ArrayList processList = getProcessList(device);
		if (processList != null) {
			// Forced with an empty process name, so listeners receive "" as the requester. The
			// entry is then dropped whatever the connection state was.
			disconnectDevice(device, "", true);
			processList.clear();
			runningProcesses.remove(device);
		}
	}

	/**
	 * Disconnects all the devices in the connections manager.
	 * 
	 * @param forceDisconnectDevices Forces disconnection on devices.
	 */
	public void disconnectAllDevices(boolean forceDisconnectDevices) {
		if (runningProcesses == null || runningProcesses.size() == 0)
			return;
		
		Set keys = runningProcesses.keySet();
		for(Iterator i = keys.iterator();i.hasNext();) {
			final XBeeDevice device = (XBeeDevice)i.next();
			// The non-forced path closes each device directly and sends no events to listeners.
			if (forceDisconnectDevices)
				disconnectDevice(device, "", true);
			else
				device.disconnect();
		}
		// All process records are dropped even for devices that were already disconnected.
		runningProcesses.clear();
	}

	/**
	 * Shutdown connection manager.
	 * 
	 * @param forceDisconnectDevices Flag forcing disconnection of all devices.
	 */
	final void shutdown(boolean forceDisconnectDevices) {
		disconnectAllDevices(forceDisconnectDevices);
		// Listeners are cleared only after the disconnections so they still receive the disconnect
		// events.
		listenerList().clear();

	}
	
	/**
	 * Returns the {@code XBeeDevice}'s list of running processes.
	 * @param device The {@code XBeeDevice} to get its list of running processes.
	 * @return The {@code XBeeDevice}'s list of running processes.
	 */
	private ArrayList getProcessList(XBeeDevice device) {
		// Keys are matched with equals() over every entry, so a lookup costs one comparison per
		// tracked device.
		Iterator iter = runningProcesses.keySet().iterator();
		while(iter.hasNext()) {
			XBeeDevice d = (XBeeDevice)iter.next();
			if (d.equals(device))
				return (ArrayList)runningProcesses.get(d);
		}
		return null;
	}
}
