/*
 * Background thread that at once posts work to the display thread. There the dialog takes the
 * serial interface of the selected device if that device is local.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;

/**
 * Takes the port of the selected local device, if any, once the file system manager opens.
 */
final class InitializationThread extends Thread {

	private FileSystemManagerDialog dialog;

	InitializationThread(FileSystemManagerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		XctungPlugin.getStandardDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				// Skips the work when the shell is missing or disposed, or a port is already set,
				// so an earlier port is not replaced.
				if (dialog.getShell() == null || dialog.getShell().isDisposed() || dialog.serialPort != null)
					return;
				XBeeDevice device = XctungPlugin.getDefault().getXBeeDevicesManager().getSelectedXBeeDevice();
				// No selection or a remote device leaves the port unset.
				if (device != null && !device.isRemote()) {
					dialog.serialPort = (AbstractXBeeSerialPort)device.getXBeeInterface();
					dialog.updatePortLabel();
				}
			}
		});
	}
}
