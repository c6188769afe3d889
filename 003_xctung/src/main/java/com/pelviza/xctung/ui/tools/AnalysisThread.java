package com.pelviza.xctung.ui.tools;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;

/**
 * Fills the device list of the spectrum analyzer once its window is built, preselecting the device selected in the devices list.
 */
final class AnalysisThread extends Thread {

	private SpectrumAnalyzerToolDialog dialog;

	AnalysisThread(SpectrumAnalyzerToolDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		XctungPlugin.getStandardDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (dialog.getShell() == null || dialog.getShell().isDisposed())
					return;
				dialog.devicePanel.refreshLocalDevices();
				XBeeDevice selected = XctungPlugin.getDefault().getXBeeDevicesManager().getSelectedXBeeDevice();
				if (selected != null && !selected.isRemote())
					dialog.devicePanel.selectLocalDevice(selected);
			}
		});
	}
}
