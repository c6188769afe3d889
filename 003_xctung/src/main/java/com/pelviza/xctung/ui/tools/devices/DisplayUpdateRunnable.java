package com.pelviza.xctung.ui.tools.devices;

/**
 * Updates the panel for its local device (remote devices list and validation) on the display
 * thread.
 */
final class DisplayUpdateRunnable implements Runnable {

	private DeviceSelectionPanel dialog;

	DisplayUpdateRunnable(DeviceSelectionPanel dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		if (!dialog.isDisposed())
			dialog.onLocalDeviceSelected(dialog.localDevice);
	}
}
