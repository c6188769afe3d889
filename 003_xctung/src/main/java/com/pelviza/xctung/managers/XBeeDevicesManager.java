package com.pelviza.xctung.managers;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xctung.IXBeeDevicesListener;
import com.pelviza.xctung.ListenerList;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.operations.RemoteProfileUpdater;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the application's list of local XBee devices, the remote devices
 * discovered through each of them and the selected device, and notifies
 * every {@link IXBeeDevicesListener} of the changes.
 */
public class XBeeDevicesManager {

	// Constants.
	private static final String PROCESS_READ_INFO = "Read device information";

	// Variables.
	private ArrayList<XBeeDevice> localDevices = new ArrayList<XBeeDevice>();
	private HashMap<XBeeDevice, ArrayList<XBeeDevice>> remoteDevices = new HashMap<XBeeDevice, ArrayList<XBeeDevice>>();

	private XBeeDevice selectedDevice;

	private ListenerList listeners = new ListenerList();

	/**
	 * Adds the given listener of device events.
	 * 
	 * @param listener The listener to add.
	 */
	public void addXBeeDevicesListener(IXBeeDevicesListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes the given listener of device events.
	 * 
	 * @param listener The listener to remove.
	 */
	public void removeXBeeDevicesListener(IXBeeDevicesListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Adds the given local device to the list, if it is not there yet, and
	 * binds its firmware definition.
	 * 
	 * @param device The local device to add.
	 */
	public void addLocalXBeeDevice(XBeeDevice device) {
		if (device == null || localDevices.contains(device))
			return;
		localDevices.add(device);
		remoteDevices.put(device, new ArrayList<XBeeDevice>());
		getFirmwaresManager().addXBeeFirmware(device);
		for (IXBeeDevicesListener listener : getListeners())
			listener.localDeviceAdded(device);
	}

	/**
	 * Removes the given local device, with its remote devices, from the list
	 * and closes its connection.
	 * 
	 * @param device The local device to remove.
	 */
	public void removeLocalXBeeDevice(XBeeDevice device) {
		int index = localDevices.indexOf(device);
		if (index == -1)
			return;
		XBeeDevice localDevice = localDevices.get(index);
		removeAllRemotes(localDevice);
		localDevices.remove(index);
		remoteDevices.remove(localDevice);
		getFirmwaresManager().removeXBeeFirmware(localDevice);
		if (selectedDevice != null && (selectedDevice.equals(localDevice)
				|| localDevice.equals(selectedDevice.getXBeeInterface())))
			selectedDevice = null;
		for (IXBeeDevicesListener listener : getListeners())
			listener.localDeviceRemoved(localDevice);
		if (localDevice.isConnected())
			localDevice.disconnect();
	}

	/**
	 * Returns the list of local devices.
	 * 
	 * @return The local devices.
	 */
	public ArrayList<XBeeDevice> getLocalXbeeDevices() {
		return localDevices;
	}

	/**
	 * Returns the local device with the given address.
	 * 
	 * @param address The address of the device (as in {@code getAddressString}).
	 * @return The local device, {@code null} if none has that address.
	 */
	public XBeeDevice getLocalXbeeDevice(String address) {
		for (XBeeDevice device : localDevices) {
			if (matchesAddress(device, address))
				return device;
		}
		return null;
	}

	/**
	 * Returns the local device through which the given remote device is
	 * reached.
	 * 
	 * @param remoteDevice The remote device.
	 * @return The local device, {@code null} if the remote device is unknown.
	 */
	public XBeeDevice getLocalXbeeDevice(XBeeDevice remoteDevice) {
		if (remoteDevice == null)
			return null;
		if (!remoteDevice.isRemote())
			return localDevices.contains(remoteDevice) ? remoteDevice : null;
		if (remoteDevice.getXBeeInterface() instanceof XBeeDevice
				&& localDevices.contains(remoteDevice.getXBeeInterface()))
			return (XBeeDevice) remoteDevice.getXBeeInterface();
		for (XBeeDevice localDevice : localDevices) {
			if (getRemoteXBeeDevices(localDevice).contains(remoteDevice))
				return localDevice;
		}
		return null;
	}

	/**
	 * Returns the selected device, local or remote.
	 * 
	 * @return The selected device, {@code null} if none is selected.
	 */
	public XBeeDevice getSelectedXBeeDevice() {
		return selectedDevice;
	}

	/**
	 * Selects the given local device.
	 * 
	 * @param device The local device to select, {@code null} to clear the selection.
	 */
	public void selectLocalXBeeDevice(XBeeDevice device) {
		selectedDevice = device;
		for (IXBeeDevicesListener listener : getListeners())
			listener.selectedLocalDevice(device);
	}

	/**
	 * Selects the given remote device of the given local device.
	 * 
	 * @param localDevice The local device the remote one is reached through.
	 * @param remoteDevice The remote device to select.
	 */
	public void selectRemoteXBeeDevice(XBeeDevice localDevice, XBeeDevice remoteDevice) {
		selectedDevice = remoteDevice;
		for (IXBeeDevicesListener listener : getListeners())
			listener.selectedRemoteDevice(localDevice, remoteDevice);
	}

	/**
	 * Adds the given remote device under the given local device, if it is not
	 * there yet.
	 * 
	 * @param localDevice The local device the remote one was discovered through.
	 * @param remoteDevice The remote device to add.
	 */
	public void addRemoteXBeeDevice(XBeeDevice localDevice, XBeeDevice remoteDevice) {
		ArrayList<XBeeDevice> remotes = remoteDevices.get(localDevice);
		if (remotes == null || remoteDevice == null || remotes.contains(remoteDevice))
			return;
		remotes.add(remoteDevice);
		getFirmwaresManager().addXBeeFirmware(remoteDevice);
		for (IXBeeDevicesListener listener : getListeners())
			listener.remoteDeviceAdded(localDevice, remoteDevice);
	}

	/**
	 * Returns the remote devices of the given local device.
	 * 
	 * @param localDevice The local device.
	 * @return The remote devices, {@code null} if the local device is unknown.
	 */
	public ArrayList<XBeeDevice> getRemoteXBeeDevices(XBeeDevice localDevice) {
		return remoteDevices.get(localDevice);
	}

	/**
	 * Returns the remote device of the given local device that has the given
	 * address (64-bit, IMEI or address string).
	 * 
	 * @param localDevice The local device.
	 * @param address The address of the remote device.
	 * @return The remote device, {@code null} if not found.
	 */
	public XBeeDevice getRemoteXbeeDevice(XBeeDevice localDevice, Object address) {
		ArrayList<XBeeDevice> remotes = remoteDevices.get(localDevice);
		if (remotes == null || address == null)
			return null;
		for (XBeeDevice remote : remotes) {
			if (matchesAddress(remote, address.toString()))
				return remote;
		}
		return null;
	}

	/**
	 * Removes the given remote device of the given local device.
	 * 
	 * @param localDevice The local device.
	 * @param remoteDevice The remote device to remove.
	 */
	public void removeRemoteXBeeDevice(XBeeDevice localDevice, XBeeDevice remoteDevice) {
		ArrayList<XBeeDevice> remotes = remoteDevices.get(localDevice);
		if (remotes == null || !remotes.remove(remoteDevice))
			return;
		getFirmwaresManager().removeXBeeFirmware(remoteDevice);
		if (remoteDevice.equals(selectedDevice))
			selectedDevice = null;
		for (IXBeeDevicesListener listener : getListeners())
			listener.remoteDeviceRemoved(localDevice, remoteDevice);
	}

	/**
	 * Removes every remote device of the given local device.
	 * 
	 * @param localDevice The local device.
	 */
	public void removeAllRemotes(XBeeDevice localDevice) {
		ArrayList<XBeeDevice> remotes = remoteDevices.get(localDevice);
		if (remotes == null)
			return;
		for (XBeeDevice remote : new ArrayList<XBeeDevice>(remotes))
			removeRemoteXBeeDevice(localDevice, remote);
	}

	/**
	 * Clears the list of remote devices of the given local device.
	 * 
	 * @param localDevice The local device.
	 */
	public void clearRemoteXBeeDevices(XBeeDevice localDevice) {
		removeAllRemotes(localDevice);
	}

	/**
	 * Tells the listeners that the information of the given device changed.
	 * 
	 * @param device The local or remote device.
	 */
	public void refreshDeviceInfo(XBeeDevice device) {
		if (device == null)
			return;
		XBeeDevice master = device.isRemote() ? getLocalXbeeDevice(device) : device;
		for (IXBeeDevicesListener listener : getListeners())
			listener.refreshDeviceInfo(master, device);
	}

	/**
	 * Re-associates the firmware definitions of all devices, for instance
	 * after the firmware library changed, and refreshes their information.
	 */
	public void refreshDevicesFirmware() {
		for (XBeeDevice localDevice : new ArrayList<XBeeDevice>(localDevices)) {
			ArrayList<XBeeDevice> devices = new ArrayList<XBeeDevice>(remoteDevices.get(localDevice));
			devices.add(0, localDevice);
			for (XBeeDevice device : devices) {
				getFirmwaresManager().removeXBeeFirmware(device);
				getFirmwaresManager().addXBeeFirmware(device);
				refreshDeviceInfo(device);
			}
		}
	}

	/**
	 * Synchronizes the information of the given device after settings were
	 * written or read, with no reset of the device.
	 * 
	 * @see #synchronizeModuleInformation(XBeeDevice, boolean, boolean, boolean, boolean, boolean, boolean, boolean)
	 */
	public void synchronizeModuleInformation(XBeeDevice device, boolean portConfigChanged, boolean modeChanged,
			boolean nameChanged, boolean fwChanged, boolean typeChanged, boolean encryptionChanged) {
		synchronizeModuleInformation(device, portConfigChanged, modeChanged, nameChanged, fwChanged, typeChanged, encryptionChanged, false);
	}

	/**
	 * Synchronizes the information of the given device after settings were
	 * written or read: a local device is talked to in the mode and with the
	 * serial settings it now has, the device information is read again when
	 * the name, firmware or role changed, and the listeners are told what changed.
	 */
	public void synchronizeModuleInformation(XBeeDevice device, boolean portConfigChanged, boolean modeChanged,
			boolean nameChanged, boolean fwChanged, boolean typeChanged, boolean encryptionChanged, boolean resetDevice) {
		if (device == null)
			return;
		XBeeFirmware firmware = getFirmwaresManager().getXBeeFirmware(device);
		if (!device.isRemote() && firmware != null) {
			AbstractXBeeSetting mode = firmware.getAtSetting(XBeeConfiguration.MODE_COMMAND);
			XBeeMode writtenMode = modeChanged && mode != null ? XBeeMode.getById(Integer.parseInt(mode.getXBeeValue(), 16)) : null;
			if (writtenMode != null)
				device.setMode(writtenMode);
			if (portConfigChanged) {
				AbstractXBeeSerialPort port = (AbstractXBeeSerialPort) device.getXBeeInterface();
				port.setPortParameters(new XBeeSerialPortParameters(firmware.getSerialBaudRate(), firmware.getSerialDataBits(),
						firmware.getSerialStopBits(), firmware.getSerialParity(), port.getPortParameters().flowControl));
			}
		}
		if (nameChanged || fwChanged || typeChanged) {
			try {
				readDeviceInfo(device);
			} catch (XBeeException e) {
				e.printStackTrace();
			}
		}
		if (fwChanged) {
			getFirmwaresManager().removeXBeeFirmware(device);
			getFirmwaresManager().addXBeeFirmware(device);
		}
		for (IXBeeDevicesListener listener : getListeners())
			listener.synchModuleInfo(device, portConfigChanged, modeChanged, nameChanged, fwChanged || typeChanged, encryptionChanged || resetDevice);
		if (nameChanged)
			refreshDeviceInfo(device);
	}

	/**
	 * Reads the information of the given device again.
	 * 
	 * @param device The device to resynchronize.
	 * @param notify {@code true} to tell the listeners when it succeeds.
	 * @param dialog The progress dialog of the operation (may be {@code null}).
	 * @return {@code true} if the information could be read.
	 */
	public boolean resyncDeviceInfo(XBeeDevice device, boolean notify, GenericXBeeProgressDialog dialog) {
		try {
			readDeviceInfo(device);
		} catch (XBeeException e) {
			return false;
		}
		getFirmwaresManager().removeXBeeFirmware(device);
		getFirmwaresManager().addXBeeFirmware(device);
		if (notify)
			refreshDeviceInfo(device);
		return true;
	}

	/**
	 * Discovers the given local device again on its port, trying every
	 * combination of the given serial settings.
	 * 
	 * @param device The local device to discover again.
	 * @param replace {@code true} to replace the old device with the new one in the list.
	 * @param dialog The progress dialog of the operation (may be {@code null}).
	 * @return The discovered device, {@code null} if it was not found.
	 */
	public XBeeDevice reDiscoverDevice(XBeeDevice device, int[] baudRates, int[] stopBits, int[] parities,
			int[] dataBits, int[] flowControls, boolean replace, GenericXBeeProgressDialog dialog) {
		String port = ((AbstractXBeeSerialPort) device.getXBeeInterface()).getPort();
		if (device.isConnected())
			device.disconnect();
		XBeeDevice newDevice;
		try {
			newDevice = XBee.getXBeeDevice(port, baudRates, dataBits, parities, stopBits, flowControls);
		} catch (XBeeException e) {
			return null;
		}
		if (newDevice == null || !replace)
			return newDevice;
		int index = localDevices.indexOf(device);
		if (index != -1) {
			// The old remotes talk through the closed device: they go, so the new one discovers its own.
			removeAllRemotes(device);
			remoteDevices.remove(device);
			localDevices.set(index, newDevice);
			remoteDevices.put(newDevice, new ArrayList<XBeeDevice>());
		}
		getFirmwaresManager().removeXBeeFirmware(device);
		getFirmwaresManager().addXBeeFirmware(newDevice);
		if (device.equals(selectedDevice))
			selectedDevice = newDevice;
		for (IXBeeDevicesListener listener : getListeners())
			listener.deviceRediscovered(device, newDevice);
		return newDevice;
	}

	/**
	 * Asks every listener to prepare the given device for a firmware update.
	 * 
	 * @param device The device to update.
	 * @return {@code true} if all listeners allow the update.
	 */
	public boolean prepareFirmwareUpdate(XBeeDevice device) {
		for (IXBeeDevicesListener listener : getListeners()) {
			if (!listener.preUpdateFirmware(device))
				return false;
		}
		return true;
	}

	/**
	 * Tells every listener that the firmware update of the given device has
	 * finished.
	 * 
	 * @param device The updated device.
	 */
	public void onFirmwareUpdated(XBeeDevice device) {
		for (IXBeeDevicesListener listener : getListeners())
			listener.postUpdateFirmware(device);
	}

	/**
	 * Applies the given serial settings to the port of the given local device.
	 * 
	 * @param device The local device.
	 * @param parameters The serial settings.
	 * @throws XBeeException If the port could not be configured.
	 */
	public void changePortConfiguration(XBeeDevice device, XBeeSerialPortParameters parameters) {
		((AbstractXBeeSerialPort) device.getXBeeInterface()).setPortParameters(parameters);
	}

	/**
	 * Returns whether the file system of the given remote device can be
	 * updated over the air.
	 * 
	 * @param device The device.
	 * @return {@code true} if it is a remote device whose versions support it.
	 */
	public boolean isRemoteFileSystemUpdateSupported(XBeeDevice device) {
		if (device == null || !device.isRemote())
			return false;
		return RemoteProfileUpdater.isRemoteFileSystemUpdateSupported(device.getHardwareVersion(), device.getFirmwareVersion(), false)
				|| RemoteProfileUpdater.isRemoteFileSystemUpdateSupported(device.getHardwareVersion(), device.getFirmwareVersion(), true);
	}

	/**
	 * Reads the information of the given device again, connecting it (or its
	 * local device) for the time of the reading.
	 * 
	 * @throws XBeeException If the information could not be read.
	 */
	private static void readDeviceInfo(XBeeDevice device) {
		XBeeAddon.getXBeeConnectionsManager().connectDevice(device, PROCESS_READ_INFO);
		try {
			device.readDeviceInfo();
		} finally {
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, PROCESS_READ_INFO);
		}
	}

	/**
	 * Tells whether the given device has the given address, compared without
	 * case with its 64-bit, IMEI and address strings.
	 */
	private static boolean matchesAddress(XBeeDevice device, String address) {
		if (address == null)
			return false;
		return address.equalsIgnoreCase(device.getAddressString())
				|| (device.get64bitAddress() != null && address.equalsIgnoreCase(device.get64bitAddress().toString()))
				|| (device.getIMEIAddress() != null && address.equalsIgnoreCase(device.getIMEIAddress().toString()));
	}

	/**
	 * Returns a snapshot of the listeners, so a listener may unregister
	 * while it is notified.
	 */
	private ArrayList<IXBeeDevicesListener> getListeners() {
		ArrayList<IXBeeDevicesListener> result = new ArrayList<IXBeeDevicesListener>();
		for (Object listener : listeners.getListeners())
			result.add((IXBeeDevicesListener) listener);
		return result;
	}

	/**
	 * Returns the firmwares manager of the plug-in.
	 */
	private XBeeFirmwaresManager getFirmwaresManager() {
		return XctungPlugin.getDefault().getXBeeFirmwaresManager();
	}
}
