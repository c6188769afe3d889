/*
 * Runnable that writes the panel's sample count, after one space, into its count label.
 */
package com.pelviza.xctung.ui.analysis;

final class StatusTextUpdater implements Runnable {
	private SamplesReadPanel owner0;
	
	StatusTextUpdater(SamplesReadPanel owner) {
		owner0 = owner;
	}
	
	@Override
	public final void run() {
		owner0.countLabel.setText(" " + owner0.count);
	}
}
