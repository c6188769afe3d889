/*
 * Switches a device's console part icon between its connected and plain images.
 * ConsolesPerspectiveManager runs it through the display's syncExec, so the change happens on the
 * UI thread.
 */
package com.pelviza.xctung.managers;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;

class ConsoleConnectedIconUpdater
		implements Runnable {
	private final XBeeDevice device;
	private final boolean connected;
	private ConsolesPerspectiveManager manager;

	ConsoleConnectedIconUpdater(ConsolesPerspectiveManager manager,
			XBeeDevice device, boolean connected) {
		this.manager = manager;
		this.device = device;
		this.connected = connected;
	}

	@Override
	public void run() {
		MPart consolePart;
		// The part is looked up when the runnable runs, so a device whose part is gone by then is
		// skipped.
		if ((consolePart = this.manager.getConsolePart(this.device)) == null) {
			return;
		}
		consolePart.getTransientData().remove("IconUriForPart");
		if (this.connected)
			consolePart.setIconURI(ImagesPalette.OBJ_24_CONSOLE_CONNECTED.getFullPath());
		else
			consolePart.setIconURI(ImagesPalette.OBJ_24_CONSOLE.getFullPath());
	}
}
