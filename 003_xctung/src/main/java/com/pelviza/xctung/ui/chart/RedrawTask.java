/*
 * Runnable that reloads the owner dialog's values, then sets its listenersEnabled flag to true.
 */
package com.pelviza.xctung.ui.chart;

final class RedrawTask implements Runnable {
	private RedrawOwner owner;
	
	RedrawTask(RedrawOwner owner) {
		this.owner = owner;
	}
	
	public final void run() {
		owner.dialog.loadValues();
		owner.dialog.listenersEnabled = true;
	}
}
