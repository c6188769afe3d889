/*
 * Reads one setting from the device while a progress dialog is shown, and reports any failure in
 * an error dialog. If the setting supports several networks, the device is first switched to the
 * owning control's network index. After the read, the network that was enabled before is restored.
 */
package com.pelviza.xctung.ui.configuration;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.xbee.ui.operations.XBeeConfigurationUI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * The Class ReadSettingRunnable.
 */
class ReadSettingRunnable implements IRunnableWithProgress {
	
	// Variables
	private XBeeSettingControl settingControl;
	private final XBeeDevice device;
	private final AbstractXBeeSetting setting;

	/**
	 * Instantiates a new read setting runnable.
	 */
	ReadSettingRunnable(XBeeSettingControl settingControl, XBeeDevice device, AbstractXBeeSetting setting) {
		this.settingControl = settingControl;
		this.device = device;
		this.setting = setting;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void run(IProgressMonitor pm) {
		// The task has one step for the read, and two more when the device is in AT mode. So AT
		// mode gives 3 steps and any other mode gives 1.
		int steps = 1;
		if (device.getMode() == XBeeMode.AT)
			steps += 2;
		pm.beginTask(String.format("Reading %s parameter...", setting.getATCommand()), steps);
		try {
			String error;
			if (setting.supportsMultipleNetworks()) {
				int previousNetworkIndex = XBeeConfigurationUI.getEnabledNetworkIndex(device);
				// The device is switched only when the indexes differ. For example, if network 1
				// is enabled and the control is on network 2, the device goes to 2 and then back
				// to 1. If both are 1, nothing is switched.
				boolean switchNetwork = previousNetworkIndex != settingControl.networkIndex;
				if (switchNetwork)
					XBeeConfigurationUI.setDualStackModeActiveNetwork(device, setting.getOwnerFirmware(), settingControl.networkIndex);
				// Perform reading operation.
				try {
					error = XBeeConfigurationUI.readSetting(device, setting, pm);
				} finally {
					if (switchNetwork)
						XBeeConfigurationUI.setDualStackModeActiveNetwork(device, setting.getOwnerFirmware(), previousNetworkIndex);
				}
			} else
				error = XBeeConfigurationUI.readSetting(device, setting, pm);
			// Error handling;
			if (error == null)
				return;
			// A returned error is shown in a dialog; exceptions are printed and also shown in a
			// dialog.
			XctungPlugin.openError("Error reading AT parameter", error);	
		} catch (Exception e) {
			e.printStackTrace();
			// getMessage can be null, so toString, which includes the exception class, is shown in
			// that case.
			XctungPlugin.openError("Error reading AT parameter", e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}
}
