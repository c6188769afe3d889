/*
 * Relabels a device's console part as its node identifier (with ampersands escaped), a dash and
 * its address. It runs on the UI thread through syncExec and returns early when the device has no
 * part.
 */
package com.pelviza.xctung.managers;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.xbee.ui.utils.TextUtils;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;

class ConsoleLabelUpdater
		implements Runnable {
	private final XBeeDevice device;
	private ConsolesPerspectiveManager manager;

	ConsoleLabelUpdater(ConsolesPerspectiveManager manager,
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
		consolePart.setLabel(TextUtils.escapeAmpersands(this.device.getNodeIdentifier()) + " - "
				+ this.device.getAddressString());
	}
}
