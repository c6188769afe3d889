package com.pelviza.xctung.ui.packetview;

import java.util.TimerTask;

/**
 * Recomputes the minimum height of the packet view on the display thread.
 */
final class RefreshTask extends TimerTask {

	PacketView owner;

	RefreshTask(PacketView owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// The view may have been closed while the task waited.
		if (owner.isDisposed())
			return;
		owner.getDisplay().asyncExec(new MinHeightUpdater(this));
	}
}
