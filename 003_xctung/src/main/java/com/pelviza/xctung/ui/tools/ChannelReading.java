package com.pelviza.xctung.ui.tools;

/**
 * An RSSI value read from a channel by the spectrum analysis, waiting to be shown.
 */
final class ChannelReading {

	private SpectrumAnalyzerToolDialog dialog;
	final int channel;
	final int rssi;

	ChannelReading(SpectrumAnalyzerToolDialog dialog, int channel, int rssi) {
		this.dialog = dialog;
		this.channel = channel;
		this.rssi = rssi;
	}

}
