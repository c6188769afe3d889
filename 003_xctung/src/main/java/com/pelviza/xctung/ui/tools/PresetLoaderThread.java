package com.pelviza.xctung.ui.tools;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;

/**
 * Preselects the device selected in the devices list, if the range test was not opened for one.
 */
final class PresetLoaderThread extends Thread {

	private RangeTestDialog dialog;

	PresetLoaderThread(RangeTestDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		dialog.getShell().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (dialog.getShell() == null || dialog.getShell().isDisposed() || dialog.deviceSelection.getLocalDevice() != null)
					return;
				XBeeDevice selected = XctungPlugin.getDefault().getXBeeDevicesManager().getSelectedXBeeDevice();
				if (selected != null && !selected.isRemote())
					dialog.deviceSelection.selectLocalDevice(selected);
			}
		});
	}
}
