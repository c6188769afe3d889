package com.pelviza.xbee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the processes that use each local device: a device is connected
 * when the first process starts using it and disconnected when the last one
 * stops (remote devices count as their local device).
 */
public class XBeeConnectionsManager {

	// Variables.
	private final HashMap<XBeeDevice, List<String>> runningProcesses = new HashMap<>();

	/**
	 * Connects the given device for the given process.
	 *
	 * @param device The device.
	 * @param processID Process that uses it.
	 *
	 * @throws com.pelviza.xbee.exceptions.XBeeException if the device cannot
	 *         be connected.
	 */
	public void connectDevice(XBeeDevice device, String processID) {
		connectDevice(device, processID, true);
	}

	/**
	 * Connects the given device for the given process.
	 *
	 * @param device The device.
	 * @param processID Process that uses it.
	 * @param initialize {@code true} to read the device parameters if they
	 *                   have not been read yet.
	 *
	 * @throws com.pelviza.xbee.exceptions.XBeeException if the device cannot
	 *         be connected.
	 */
	public synchronized void connectDevice(XBeeDevice device, String processID, boolean initialize) {
		XBeeDevice local = device.isRemote() ? device.getLocalDevice() : device;
		List<String> processes = runningProcesses.computeIfAbsent(local, d -> new ArrayList<>());
		if (!processes.contains(processID))
			processes.add(processID);
		if (!local.isConnected()) {
			try {
				local.connect();
			} catch (RuntimeException e) {
				processes.remove(processID);
				throw e;
			}
		}
		if (initialize && !device.isInitialized())
			device.initializeParameters();
	}

	/**
	 * Releases the given device for the given process; it is disconnected
	 * when no process uses it.
	 *
	 * @param device The device.
	 * @param processID Process that used it.
	 */
	public void disconnectDevice(XBeeDevice device, String processID) {
		disconnectDevice(device, processID, false, false);
	}

	/**
	 * Releases the given device for the given process.
	 *
	 * @param device The device.
	 * @param processID Process that used it.
	 * @param force {@code true} to disconnect it whatever other processes use
	 *              it.
	 * @param keepConnected {@code true} to leave it connected even if no
	 *                      process uses it.
	 */
	public synchronized void disconnectDevice(XBeeDevice device, String processID, boolean force, boolean keepConnected) {
		XBeeDevice local = device.isRemote() ? device.getLocalDevice() : device;
		List<String> processes = runningProcesses.get(local);
		if (processes != null) {
			processes.remove(processID);
			if (force)
				processes.clear();
			if (processes.isEmpty())
				runningProcesses.remove(local);
		}
		if ((force || processes == null || processes.isEmpty()) && !keepConnected && local.isConnected())
			local.disconnect();
	}
}
