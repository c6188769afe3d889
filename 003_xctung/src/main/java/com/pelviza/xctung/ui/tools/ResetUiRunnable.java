package com.pelviza.xctung.ui.tools;

/**
 * Unlocks the spectrum analysis options and the channel list once an analysis has finished.
 */
final class ResetUiRunnable implements Runnable {

	private SpectrumAnalyzerToolDialog dialog;

	ResetUiRunnable(SpectrumAnalyzerToolDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		if (dialog.startButton.isDisposed())
			return;
		dialog.busy = false;
		dialog.samplingInterval.setEnabled(true);
		dialog.samplesToggle.setEnabled(true);
		dialog.loopToggle.setEnabled(true);
		dialog.samplesText.setEnabled(dialog.samplesToggle.getSelection());
		dialog.devicePanel.setControlsEnabled(true);
		dialog.channelList.setSelectable(true);
	}
}
