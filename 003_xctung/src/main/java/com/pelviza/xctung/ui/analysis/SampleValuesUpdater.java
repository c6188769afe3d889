/*
 * Runnable that writes the panel channel's values into four labels, each followed by " dBm", then
 * calls updateStrengthImage. It changes widgets, so it belongs on the UI thread.
 */
package com.pelviza.xctung.ui.analysis;

final class SampleValuesUpdater implements Runnable {

	private ChannelPanel owner2;
	
	SampleValuesUpdater(ChannelPanel owner) {
		owner2 = owner;
	}
	
	@Override
	public final void run() {
		owner2.maximumLabel.setText(owner2.channel.getMaximumValue() + " dBm");
		owner2.currentLabel.setText(owner2.channel.getCurrentValue() + " dBm");
		owner2.minimumLabel.setText(owner2.channel.getCurrent() + " dBm");
		owner2.averageLabel.setText(owner2.channel.getMaximum() + " dBm");
		owner2.updateStrengthImage();	
	}
}
