/*
 * Discovers remote devices for the panel's local device and reloads the panel's discovered-devices
 * combo. It first empties the combo, drops the chosen remote device and revalidates. If the
 * manager already holds remote devices, the user is asked whether to clear them. Each newly found
 * device is stored in the manager, and the combo is then filled from the manager or given a
 * placeholder entry.
 */
package com.pelviza.xctung.ui.tools.devices;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.managers.XBeeDevicesManager;
import com.pelviza.xctung.ui.configuration.LocalXBeeButton;
import com.pelviza.xctung.xbee.ui.operations.RemoteXBeeDiscoverer;

import java.util.ArrayList;

/**
 * This class implements Runnable and performs the Network
 * discovery operation(s).
 */
final class DeviceDiscoveryTask implements Runnable {
	
	private DeviceSelectionPanel dialog;
	
	/**
	 * Instantiate this object.
	 */
	DeviceDiscoveryTask(DeviceSelectionPanel dialog) {
		this.dialog = dialog;
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void run() {
		XBeeDevicesManager manager = XctungPlugin.getDefault().getXBeeDevicesManager();
		dialog.discoveredDevicesCombo.removeAll();
		// The remote device is dropped before revalidating so the panel cannot accept a choice
		// that the emptied combo no longer shows.
		dialog.remoteDevice = null;
		dialog.validateSelection();
		LocalXBeeButton button = XctungPlugin.getDefault().getConfigurationPerspectiveManager().getLocalButton(dialog.localDevice);
		if(manager.getRemoteXBeeDevices(dialog.localDevice) != null && 
				manager.getRemoteXBeeDevices(dialog.localDevice).size() > 0 ) {
			if(XctungPlugin.openQuestion("Clear remote modules list?","Do you want to clear the current list of remote modules?") ){
				// With the button expanded, only a collapse is requested here; the manager's list
				// is cleared directly only when the button is collapsed.
				if(button.isExpanded())
					button.collapseRemoteButtonsComposite(true, false);
				else {
					manager.clearRemoteXBeeDevices(dialog.localDevice);
					button.enableExpandCollapseButton(false);
				}
			}
		}
		RemoteXBeeDiscoverer discoverer = new RemoteXBeeDiscoverer(dialog.localDevice, manager.getRemoteXBeeDevices(dialog.localDevice), -1);
		ArrayList<XBeeDevice> discoveredDevices = discoverer.discoverDevices();
		if(discoveredDevices != null && discoveredDevices.size() > 0) {
			for(XBeeDevice discoveredDevice : discoveredDevices)
				manager.addRemoteXBeeDevice(dialog.localDevice,discoveredDevice);
			if(!button.isExpanded())
				button.expandRemoteButtonsComposite();
		}
		
		// This reads the manager, not the discovery result, so devices already known still fill
		// the combo when nothing new is found.
		if(manager.getRemoteXBeeDevices(dialog.localDevice) != null && 
				manager.getRemoteXBeeDevices(dialog.localDevice).size() > 0)
			dialog.populateRemoteDevices();
		else {
			dialog.discoveredDevicesCombo.add("No devices discovered");
			dialog.discoveredDevicesCombo.setText("No devices discovered");
		}
		dialog.validateSelection();
	}
}
