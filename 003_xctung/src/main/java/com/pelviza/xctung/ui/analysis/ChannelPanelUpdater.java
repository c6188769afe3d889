package com.pelviza.xctung.ui.analysis;

import com.pelviza.xctung.ui.spectrum.Sample;

/**
 * A helper class that synchronizes the execution of the initialization of the channel panel.
 */
final class ChannelPanelUpdater implements Runnable {

	// Private variables.

	private ChannelPanel panel;
	private final Sample channel;

	// Constructors.

	/**
	 * Class constructor.
	 * 
	 * @param panel
	 * 		The channel panel to update.
	 * @param channel
	 * 		The channel used to update the panel information.
	 */
	ChannelPanelUpdater(final ChannelPanel panel, final Sample channel) {

		this.panel = panel;
		this.channel = channel;
	}

	// Override.

	@Override
	public final void run() {
		
		// A null channel blanks every text label. The strength image is reset by
		// updateStrengthImage below.
		if (channel == null) {
			panel.channelLabel.setText("");
			panel.currentLabel.setText("");
			panel.maximumLabel.setText("");
			panel.minimumLabel.setText("");
			panel.averageLabel.setText("");
		} else {
			// Drops the first two characters of the name, so names shorter than two characters
			// throw StringIndexOutOfBoundsException.
			panel.channelLabel.setText("Channel " + channel.getName().substring(2));
			panel.currentLabel.setText(channel.getCurrentValue()  + " dBm");
			panel.maximumLabel.setText(channel.getMaximumValue()  + " dBm");
			panel.minimumLabel.setText(channel.getCurrent()  + " dBm");
			panel.averageLabel.setText(channel.getMaximum()  + " dBm");
		}
		
		// Reads the panel's channel field, which setChannel assigns before dispatching this
		// updater.
		panel.updateStrengthImage();
	}

}
