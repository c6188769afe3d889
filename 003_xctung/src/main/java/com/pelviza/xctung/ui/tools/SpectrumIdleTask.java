package com.pelviza.xctung.ui.tools;

import java.util.TimerTask;

/**
 * Marks the spectrum analyzer as idle once its analysis has stopped.
 */
final class SpectrumIdleTask extends TimerTask {

	private SpectrumAnalyzerToolDialog dialog;

	SpectrumIdleTask(SpectrumAnalyzerToolDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		if (dialog.analysis == null || !dialog.analysis.isRunning())
			dialog.busy = false;
	}
}
