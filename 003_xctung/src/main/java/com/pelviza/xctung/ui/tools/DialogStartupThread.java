/*
 * Thread whose only job is to post a task to the UI display. Once that task runs and finds the
 * throughput dialog's shell alive, it marks the dialog loaded and preselects the devices manager's
 * selected device.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;

/**
 * Preselects the device selected in the devices list once the throughput dialog is built.
 */
final class DialogStartupThread extends Thread {

	private ThroughputDialog dialog;

	DialogStartupThread(ThroughputDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		XctungPlugin.getStandardDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (dialog.getShell() == null || dialog.getShell().isDisposed())
					return;
				dialog.loaded = true;
				XBeeDevice selected = XctungPlugin.getDefault().getXBeeDevicesManager().getSelectedXBeeDevice();
				// Only a local device is preselected, and only when the user has not already
				// chosen one.
				if (selected != null && !selected.isRemote() && dialog.deviceSelection.getLocalDevice() == null)
					dialog.deviceSelection.selectLocalDevice(selected);
			}
		});
	}
}
