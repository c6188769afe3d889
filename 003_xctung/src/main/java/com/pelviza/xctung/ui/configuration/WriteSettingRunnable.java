/*
 * Writes one setting to the device while a progress dialog is shown, and shows any returned error
 * or exception in an error dialog. For settings that support several networks, the device is
 * switched to the control's network index only for the write. The network that was enabled before
 * is restored afterwards, even on failure.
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
 * The Class WriteSettingRunnable.
 */
class WriteSettingRunnable implements IRunnableWithProgress {
	
	// Variables
	private XBeeSettingControl settingControl;
	private final XBeeDevice device;
	private final AbstractXBeeSetting setting;

	/**
	 * Instantiates a new write setting runnable.
	 */
	WriteSettingRunnable(XBeeSettingControl settingControl, XBeeDevice device, AbstractXBeeSetting setting) {
		this.settingControl = settingControl;
		this.device = device;
		this.setting = setting;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void run(IProgressMonitor pm) {
		// The task has three steps for the write, and two more in AT mode. So AT mode gives 5
		// steps and any other mode gives 3.
		int steps = 3;
		if (device.getMode() == XBeeMode.AT)
			steps += 2;
		pm.beginTask(String.format("Writing %s parameter...", setting.getATCommand()), steps);
		try {
			String error;
			if (setting.supportsMultipleNetworks()) {
				int previousNetworkIndex = XBeeConfigurationUI.getEnabledNetworkIndex(device);
				// If the enabled network already matches the control's index, no switch or restore
				// happens. For example, with 2 enabled and the control on 2, the device is written
				// directly.
				boolean switchNetwork = previousNetworkIndex != settingControl.networkIndex;
				if (switchNetwork)
					XBeeConfigurationUI.setDualStackModeActiveNetwork(device, setting.getOwnerFirmware(), settingControl.networkIndex);
				try {
					// Perform writing operation.
					error = XBeeConfigurationUI.writeSetting(device, setting, pm);
				} finally {
					// The same flag guards the restore, so only a network that was actually
					// changed is switched back.
					if (switchNetwork)
						XBeeConfigurationUI.setDualStackModeActiveNetwork(device, setting.getOwnerFirmware(), previousNetworkIndex);
				}
			} else
				error = XBeeConfigurationUI.writeSetting(device, setting, pm);
			// Error handling;
			if (error == null)
				return;
			// A returned error is shown in a dialog; exceptions are printed and also shown in a
			// dialog.
			XctungPlugin.openError("Error writing AT parameter", error);
		} catch (Exception e) {
			e.printStackTrace();
			// A null message falls back to toString, so the dialog never shows an empty or null
			// text.
			XctungPlugin.openError("Error writing AT parameter", e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}
}
