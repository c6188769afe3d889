/*
 * Sets the receive icon on a device's console part. setConsoleIconReceived hands it to syncExec so
 * it runs on the UI thread, and a device without a part is ignored.
 */
package com.pelviza.xctung.managers;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;

class ConsoleReceivedIconUpdater
		implements Runnable {
	private final XBeeDevice device;
	private ConsolesPerspectiveManager manager;

	ConsoleReceivedIconUpdater(ConsolesPerspectiveManager manager,
			XBeeDevice device) {
		this.manager = manager;
		this.device = device;
	}

	@Override
	public void run() {
		MPart consolePart;
		if ((consolePart = this.manager.getConsolePart(this.device)) == null) {
			return;
		}
		consolePart.getTransientData().remove("IconUriForPart");
		consolePart.setIconURI(ImagesPalette.OBJ_24_CONSOLE_RECEIVE.getFullPath());
	}
}
