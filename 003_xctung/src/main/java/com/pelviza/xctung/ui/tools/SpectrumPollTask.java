package com.pelviza.xctung.ui.tools;

import java.util.TimerTask;

/**
 * Shows the current values of the channel selected in the spectrum analyzer.
 */
final class SpectrumPollTask extends TimerTask {

	private SpectrumAnalyzerToolDialog dialog;

	SpectrumPollTask(SpectrumAnalyzerToolDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		if (dialog.chart.getChannel() != null)
			dialog.chart.setChannel(dialog.chart.getChannel());
	}
}
