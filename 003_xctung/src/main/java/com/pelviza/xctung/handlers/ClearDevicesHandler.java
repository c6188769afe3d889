package com.pelviza.xctung.handlers;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.managers.XBeeDevicesManager;

import java.util.ArrayList;

import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Handler that removes every local device, with its remote devices, from
 * the list of devices.
 */
public class ClearDevicesHandler {

	@Execute
	public void execute() {
		XBeeDevicesManager devicesManager = XctungPlugin.getDefault().getXBeeDevicesManager();
		for (XBeeDevice device : new ArrayList<XBeeDevice>(devicesManager.getLocalXbeeDevices()))
			devicesManager.removeLocalXBeeDevice(device);
	}
}
