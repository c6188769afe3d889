/*
 * Marks the spectrum analyzer busy and disables its sampling, loop, sample count and device
 * controls while an analysis runs; SpectrumIdleTask clears busy once it has stopped.
 */
package com.pelviza.xctung.ui.tools;

/**
 * Locks the spectrum analysis options while an analysis runs.
 */
final class StartUiRunnable implements Runnable {

	private SpectrumAnalyzerToolDialog dialog;

	StartUiRunnable(SpectrumAnalyzerToolDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		dialog.busy = true;
		dialog.samplingInterval.setEnabled(false);
		dialog.samplesToggle.setEnabled(false);
		dialog.loopToggle.setEnabled(false);
		dialog.samplesText.setEnabled(false);
		dialog.devicePanel.setControlsEnabled(false);
	}
}
